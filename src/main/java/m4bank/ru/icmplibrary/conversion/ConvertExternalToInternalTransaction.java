package m4bank.ru.icmplibrary.conversion;

import com.ingenico.pclservice.TransactionIn;

import m4bank.ru.icmplibrary.dto.TransactionInputData;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpTransactionTag;

/**
 * Класс ConvertExternalToInternalTransaction предоставляет набор методов конвертирования данных ExternalIcmp в TransactionIn
 */
public class ConvertExternalToInternalTransaction {

    /**
     * Конвертирует данные транзакции из {@link TransactionInputData} в {@link TransactionIn}.
     *
     * @return {@link TransactionIn}
     */
    public TransactionIn convert(TransactionInputData input) {
        TransactionIn transactionIn = new TransactionIn();

        // Null input fields are not copied.
        if (input.getAmount() != null) {
            transactionIn.setAmount(input.getAmount());
        }

        if (input.getCurrencyCode() != null) {
            transactionIn.setCurrencyCode(input.getCurrencyCode());
        }

        // Operation, authorization type and cheque control are the same for every request,
        // whatever the input.
        transactionIn.setOperation("C");

        transactionIn.setAuthorizationType("2");

        transactionIn.setCtrlCheque("2");

        return transactionIn;
    }

    public TransactionIn convertToGetMerhantIdGroup() {
        TransactionIn transactionIn = new TransactionIn();
        // код тега задан в шестнадцатеричном виде, в сумму передаётся его десятичное значение
        int amountHex = Integer.parseInt(IcmpTransactionTag.REQUEST_AMOUNT.getCodeTag(), 16);
        // For example, a tag code "1A" becomes the amount "26". A code that is not valid hex makes
        // parseInt throw NumberFormatException.
        String amount = String.valueOf(amountHex);

        transactionIn.setAmount(amount);
        // Only amount and operation are set for this request.
        transactionIn.setOperation("K");
        return transactionIn;
    }
}
