/*
 * Maps each operation type to a fixed two-digit hex code, 01 through 0A in declaration order. The
 * code is read through getCode and cannot change after construction.
 */
package m4bank.ru.icmplibrary.operation.enums.transaction;

/**
 * Тип операции; код передается в теге DC запроса.
 */
public enum IcmpOperationType {
    PAYMENT("01"),
    REFUND("02"),
    REVERSAL("03"),
    REVERSAL_LAST("04"),
    RECONCILIATION("05"),
    RECONCILIATION_NOT_CLOSE_DAY("06"),
    ENTER_SERVICE_MENU("07"),
    REQUEST_LAST_TRANSACTION_INFORMATION("08"),
    REQUEST_TERMINAL_ID_GROUP("09"),
    TRANSACTION_STATUS_RESPONSE("0A");

    private final String code;

    IcmpOperationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
