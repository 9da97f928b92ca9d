/*
 * Builds the byte message for one terminal operation by collecting tag/value elements for that
 * operation, wrapping them in a request package and converting the resulting hex string to bytes.
 * Merchant id and operation number come from the TransactionInputData given at construction and
 * are hex-encoded from their string bytes; the unique transaction id is turned into the hex of its
 * negated value. Each call to getMessageData builds a fresh element list, and the fields are only
 * read, so one builder can serve several operations.
 */
package m4bank.ru.icmplibrary.operation.messages.transaction;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import m4bank.ru.icmplibrary.dto.TransactionInputData;
import m4bank.ru.icmplibrary.operation.ParserMessageByte;
import m4bank.ru.icmplibrary.operation.emv.tlv.HexUtil;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpTransactionTag;
import m4bank.ru.icmplibrary.operation.messages.transaction.packages.PackageElement;
import m4bank.ru.icmplibrary.operation.messages.transaction.packages.PrimitiveElement;

public class MessageBuilder{

    /**
     * Turns the finished hex string into the bytes that getMessageData returns.
     */
    private ParserMessageByte parserMessageByte;
    /**
     * Supplies merchant id, operation number and unique transaction id; stays null after the
     * no-argument constructor.
     */
    private TransactionInputData transactionInputData;

    public MessageBuilder(TransactionInputData transactionInputData) {
        parserMessageByte = new ParserMessageByte();
        this.transactionInputData = transactionInputData;
    }

    /**
     * Leaves transactionInputData null, so addMerchantId and addTransactionNumber add no element.
     */
    public MessageBuilder() {
        parserMessageByte = new ParserMessageByte();

    }
    /**
     * Returns null for a null operation type; otherwise each case starts its list with a
     * REQUEST_TYPE element carrying the operation's code, appends that operation's fields in
     * order, and hands the list to PackageElement under the REQUEST tag FC to get the hex.
     */
    public byte[] getMessageData(IcmpOperationType mIcmpOperationType){


        byte[] byteData = null;

        if(mIcmpOperationType != null) {
            String hex = null;

            switch (mIcmpOperationType) {

                case PAYMENT:
                    List arrayPayment = new ArrayList();

                    arrayPayment.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.PAYMENT.getCode()));
                    arrayPayment = addMerchantId(arrayPayment);
                    // The unique id goes last under DF7F, already hex-encoded by
                    // createUnicalIdfotrTransaction.
                    arrayPayment.add(new PrimitiveElement(IcmpTransactionTag.TRANSACTION_STATUS_BY_UNICAL_NUMBER.getCodeTag(), createUnicalIdfotrTransaction(transactionInputData.getTransactionUnicalId())));

                    hex = new PackageElement(arrayPayment, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    Log.e("CODEAfterHex", "hexix = " + hex);
                    break;

                case REFUND:
                    List arrayRefund = new ArrayList();

                    arrayRefund.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.REFUND.getCode()));
                    // Refund and reversal send the original operation number under DE, then the
                    // merchant id.
                    arrayRefund = addTransactionNumber(arrayRefund);
                    arrayRefund = addMerchantId(arrayRefund);

                    hex = new PackageElement(arrayRefund, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                case REVERSAL:
                    List arrayReversal = new ArrayList();

                    arrayReversal.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.REVERSAL.getCode()));
                    arrayReversal = addTransactionNumber(arrayReversal);
                    arrayReversal = addMerchantId(arrayReversal);

                    hex = new PackageElement(arrayReversal, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                // The cases from here down to the terminal id group request send the type element
                // alone.
                case REVERSAL_LAST:
                    List arrayLastReversal = new ArrayList();
                    arrayLastReversal.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.REVERSAL_LAST.getCode()));

                    hex = new PackageElement(arrayLastReversal, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                case RECONCILIATION:
                    List arrayReconciliation = new ArrayList();
                    arrayReconciliation.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.RECONCILIATION.getCode()));

                    hex = new PackageElement(arrayReconciliation, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                case RECONCILIATION_NOT_CLOSE_DAY:
                    List arrayReconciliationNotCloseDay = new ArrayList();
                    arrayReconciliationNotCloseDay.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.RECONCILIATION_NOT_CLOSE_DAY.getCode()));

                    hex = new PackageElement(arrayReconciliationNotCloseDay, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                case ENTER_SERVICE_MENU:
                    List arrayServiceMenu = new ArrayList();
                    arrayServiceMenu.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.ENTER_SERVICE_MENU.getCode()));

                    hex = new PackageElement(arrayServiceMenu, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                case REQUEST_LAST_TRANSACTION_INFORMATION:
                    List arrayLastTransactionInformation = new ArrayList();
                    arrayLastTransactionInformation.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.REQUEST_LAST_TRANSACTION_INFORMATION.getCode()));

                    hex = new PackageElement(arrayLastTransactionInformation, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                case REQUEST_TERMINAL_ID_GROUP:
                    List arrayTerminalId = new ArrayList();
                    arrayTerminalId.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.REQUEST_TERMINAL_ID_GROUP.getCode()));

                    hex = new PackageElement(arrayTerminalId, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;

                // Built the same way as PAYMENT, differing only in the REQUEST_TYPE code.
                case TRANSACTION_STATUS_RESPONSE:
                    List arrayTransactionStatus = new ArrayList();
                    arrayTransactionStatus.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_TYPE.getCodeTag(), IcmpOperationType.TRANSACTION_STATUS_RESPONSE.getCode()));
                    arrayTransactionStatus = addMerchantId(arrayTransactionStatus);
                    arrayTransactionStatus.add(new PrimitiveElement(IcmpTransactionTag.TRANSACTION_STATUS_BY_UNICAL_NUMBER.getCodeTag(), createUnicalIdfotrTransaction(transactionInputData.getTransactionUnicalId())));

                    hex = new PackageElement(arrayTransactionStatus, IcmpTransactionTag.REQUEST.getCodeTag()).getData();
                    break;
            }

            // Conversion runs only when a case produced non-empty hex.
            if(hex != null && !hex.isEmpty())
                byteData = parserMessageByte.convertHexStringToByteArray(hex);
            Log.e("CODE", "byteData ==   " + byteData.toString());
        }
        // Arrays.toString prints the bytes as signed decimals, or null when nothing was built.
        Log.e("TestData", Arrays.toString(byteData));
        return byteData;
    }

    /**
     * Добавляет MerchantId в пакет
     */
    private List addMerchantId(List array){
        // Hex-encodes the merchant id's bytes in the platform default charset and adds them under
        // 9F16; with no input data or no id nothing is added. The same list is mutated and
        // returned, so the callers' reassignment keeps one list.
        if(transactionInputData != null && transactionInputData.getMerchandId() != null)
        {
            String merchandId = transactionInputData.getMerchandId();
            merchandId = HexUtil.toHexString(merchandId.getBytes());
            array.add(new PrimitiveElement(IcmpTransactionTag.REQUEST_MERCHANT_ID.getCodeTag(), merchandId));
        }
        return array;
    }

    /**
     * Добавляет TransactionNumber в пакет
     */
    private List addTransactionNumber(List array){
        // Same encoding for the operation number, added under the DE reference tag.
        if(transactionInputData != null && transactionInputData.getOperationNumber() != null)
        {
            String transactionNumber = transactionInputData.getOperationNumber();
            transactionNumber = HexUtil.toHexString(transactionNumber.getBytes());
            array.add(new PrimitiveElement(IcmpTransactionTag.REFERENCE_TRANSACTION.getCodeTag(), transactionNumber));
        }
        return array;
    }

    /**
     * Turns the decimal unique id into the hex of its negation as a 64-bit two's-complement value;
     * for example 5 becomes -5 and then FFFFFFFFFFFFFFFB.
     */
    private String createUnicalIdfotrTransaction(String unicalId){
        try {
            if(unicalId != null && !unicalId.isEmpty()) {
                unicalId = "-" + unicalId;
                // Parsing as int means an id above 2147483648, or one already starting with a
                // minus sign, throws and takes the fallback; 0 becomes -0 and gives 0.
                long number = Integer.parseInt(unicalId);
                return  Long.toHexString(number).toUpperCase();
            }
            Log.e("Infosik", "null");
            // Null, empty and unparsable ids all yield 3e7, the lowercase hex of 999.
            return Integer.toHexString((999));
        }catch (NumberFormatException e) {
            return Integer.toHexString((999));
        }
    }
}
