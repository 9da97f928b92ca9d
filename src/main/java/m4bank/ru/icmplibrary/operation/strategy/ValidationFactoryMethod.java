/*
 * Builds the check applied to a parsed reply. The check writes the result code into the builder
 * and, on failure, an error message that names the operation and status.
 */
package m4bank.ru.icmplibrary.operation.strategy;

import m4bank.ru.icmplibrary.ValidationManager;
import m4bank.ru.icmplibrary.dto.TransactionResultData;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;

/**
 * Проверка ответа: операции с картой успешны при нулевом статусе, номере терминала и RRN,
 * остальные при нулевом статусе.
 */
public class ValidationFactoryMethod {

    public interface Validation {
        void validate(IcmpOperationType type, TransactionResultData.Builder builder, String terminalId, String rrn, String statusCode);
    }

    public Validation getValidation(IcmpOperationType type) {
        // This is decided once per getValidation and captured by the lambda; the type passed to
        // validate only fills the message.
        boolean cardOperation = type == IcmpOperationType.PAYMENT || type == IcmpOperationType.REFUND || type == IcmpOperationType.REVERSAL;
        return (operation, builder, terminalId, rrn, statusCode) -> {
            boolean success = ValidationManager.isSuccessResultCode(statusCode) && (!cardOperation || (terminalId != null && rrn != null));
            // Example: PAYMENT with a success status but a null rrn fails and keeps the status as
            // its code, while RECONCILIATION with the same status succeeds with "0". When the
            // check fails and the status is null, the code is defaultResultCode.
            builder.resultCode(success ? "0" : statusCode == null ? TransactionResultData.Builder.defaultResultCode : statusCode);
            if (!success)
                builder.errorMessage("Операция " + operation + " отклонена, статус " + statusCode);
        };
    }
}
