/*
 * Builds a transaction result from the device response buffer. It starts from a CVM state that the
 * receipt callbacks may set to signature, decodes the buffer into a tag map with BerTlvDecoder,
 * and fills the builder from that map, converting most hex values to text with HexUtil. Validation
 * chosen by operation type runs last, with the filled builder, the terminal ID, the reference and
 * the status code. An empty builder is returned when the buffer is null or empty or the decoded
 * map is null or empty.
 */
package m4bank.ru.icmplibrary.operation.builder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import m4bank.ru.icmplibrary.dto.TransactionResultData;
import m4bank.ru.icmplibrary.operation.emv.tlv.HexUtil;
import m4bank.ru.icmplibrary.operation.enums.CardEntryType;
import m4bank.ru.icmplibrary.operation.enums.CardPaymentSystem;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpTransactionTag;
import m4bank.ru.icmplibrary.operation.strategy.ValidationFactoryMethod;
import m4bank.ru.icmplibrary.service.PclServiceReceiptCallbacks;

public class TransactionResultBuilder {
    private BerTlvDecoder berTlvDecoder;

    public TransactionResultBuilder() {
        berTlvDecoder = new BerTlvDecoder();
    }

    /**
     * @param aOperationType        - тип операции, по которому выбирается валидация результата
     * @param aOutBufferData        - массив байт, полученных из устройства
     * @param aOutBufferSize        - длина данных, полученных из устройства
     * @param pclServiceReceiptCallbacks - коллбек PclService, из которого берется признак подписи
     */
    public TransactionResultData.Builder build(IcmpOperationType aOperationType, byte[] aOutBufferData, long[] aOutBufferSize,
                                               PclServiceReceiptCallbacks pclServiceReceiptCallbacks) {

        CvmHolder cvmHolder = new CvmHolder();
        // The callbacks object is dereferenced here, so it must be non-null. A signature flag from
        // the receipt sets signature without PIN before the CVM tag is read.
        if(pclServiceReceiptCallbacks.isSign()){
            cvmHolder.setPinEntered(false);
            cvmHolder.setSign(true);
        }

        TransactionResultData.Builder builder = new TransactionResultData.Builder();
        Map mapTags;
        if (aOutBufferData != null && aOutBufferData.length > 0) {
            HexUtil.toFormattedHexString(aOutBufferData);
            BerTlvDecoder berTlvDecoder = new BerTlvDecoder();
            mapTags = berTlvDecoder.decode(aOutBufferData, aOutBufferSize);
            if (mapTags != null && !mapTags.isEmpty()) {
                builder = appendBuilderFromTlvMap(aOperationType, builder, mapTags, cvmHolder, pclServiceReceiptCallbacks);
            }
        }
        return builder;
    }

    private TransactionResultData.Builder appendBuilderFromTlvMap(IcmpOperationType aOperationType, TransactionResultData.Builder aBuilder,
                                                                  Map<String, String> aTlvMap, CvmHolder cvmHolder,
                                                                  PclServiceReceiptCallbacks pclServiceReceiptCallbacks) {

        // The status code stays as the decoder's hex text, and the reference is plain text because
        // the decoder reads that tag as text.
        aBuilder.resultCode(aTlvMap.get(IcmpTransactionTag.RESPONSE_STATUS_CODE.getCodeTag()));
        aBuilder.rrn(aTlvMap.get(IcmpTransactionTag.REFERENCE_TRANSACTION.getCodeTag()));

        String maskedPan = MaskedPanBuilder.create(aTlvMap.get(IcmpTransactionTag.RESPONSE_CARD_BIN.getCodeTag()),
                aTlvMap.get(IcmpTransactionTag.RESPONSE_MASKED_PAN.getCodeTag()));

        aBuilder.maskedCardNumber(maskedPan);

        CardEntryType cardEntryType = CardEntryType.getFromCode(aTlvMap.get(IcmpTransactionTag.RESPONSE_CARD_TECHNOLOGY.getCodeTag()));

        aBuilder.cardEntryType(cardEntryType);

        // The CVM result tag replaces the earlier state only when CvmHolder recognizes its code;
        // an absent tag keeps the receipt-based or default state.
        cvmHolder.initTypeCvm(aTlvMap.get(IcmpTransactionTag.RESPONSE_CVM_RESULT.getCodeTag()));
        aBuilder.pinEntered(cvmHolder.isPinEntered());
        aBuilder.signature(cvmHolder.isSign());

        // The BIN-based system is a fallback; a decoded payment system name that maps to a known
        // system replaces it below.
        CardPaymentSystemCreater cardPaymentSystemCreater = new CardPaymentSystemCreater();
        aBuilder.paymentSystemName(cardPaymentSystemCreater.getPaymentSystem(aTlvMap.get(IcmpTransactionTag.RESPONSE_CARD_BIN.getCodeTag())));

        String paymentSystemNameStr = HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_PAYMENT_SYSTEM_NAME.getCodeTag()));
        if(paymentSystemNameStr != null && CardPaymentSystem.getFromName(paymentSystemNameStr) != CardPaymentSystem.UNKNOWN){
            aBuilder.paymentSystemName(CardPaymentSystem.getFromName(paymentSystemNameStr));
        }
        aBuilder.terminalNumber(HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_TERMINAL_ID.getCodeTag())));
        aBuilder.cardHolderName(HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_CARDHOLDER_NAME.getCodeTag())));
        aBuilder.cardExpiryDate(HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_EXPIRE_DATE.getCodeTag())));
        // When no authorization code is present, the host result code is used in its place.
        if (aTlvMap.get(IcmpTransactionTag.RESPONSE_AUTHORIZED_CODE.getCodeTag()) != null) {
            aBuilder.authorizationCode(HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_AUTHORIZED_CODE.getCodeTag())));
        } else {
            aBuilder.authorizationCode(HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_HOST_RESULT_CODE.getCodeTag())));
        }

        aBuilder.transactionNumber(HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_TRANSACTION_NUMBER.getCodeTag())));
        aBuilder.hostResultCode(HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_HOST_RESULT_CODE.getCodeTag())));
        // The date and time tag values are joined and read as yyMMddHHmmss, six date digits
        // followed by six time digits. A missing tag or a value that fails to parse leaves the
        // date null, since the ParseException is caught.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        Date date = null;
        try {
            date = dateFormat.parse(aTlvMap.get(IcmpTransactionTag.RESPONSE_TRANSACTION_DATE.getCodeTag()) + aTlvMap.get(IcmpTransactionTag.RESPONSE_TRANSACTION_TIME.getCodeTag()));
        } catch (ParseException e) {

        }
        aBuilder.operationDateTime(date);
        // Runs after every field is set, so the validation sees the complete builder; a new
        // factory is created on each call.
        new ValidationFactoryMethod().getValidation(aOperationType).validate(aOperationType, aBuilder, HexUtil.hexToString(aTlvMap.get(IcmpTransactionTag.RESPONSE_TERMINAL_ID.getCodeTag())), aTlvMap.get(IcmpTransactionTag.REFERENCE_TRANSACTION.getCodeTag()),
                aTlvMap.get(IcmpTransactionTag.RESPONSE_STATUS_CODE.getCodeTag()));
        return aBuilder;
    }
}
