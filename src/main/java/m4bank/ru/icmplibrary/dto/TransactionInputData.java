/*
 * Mutable request that describes a transaction: amount and currencyCode, the IcmpOperationType,
 * terminalNumber, authType, ctrlCheque, operationNumber, merchandId and transactionUnicalId. Every
 * field is a plain get/set pair with no validation, so all fields start null and any value,
 * including null, is accepted as is.
 */
package m4bank.ru.icmplibrary.dto;

import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpOperationType;

public class TransactionInputData {

    private String transactionUnicalId;

    /**
     * Kept as a String, so its format is whatever the caller supplies; nothing here parses or
     * checks it.
     */
    private String amount;

    private String currencyCode;

    /**
     * This is the only enum-typed field; the other fields are free-form strings.
     */
    private IcmpOperationType icmpOperationType;

    private String terminalNumber;

    private String authType;

    private String ctrlCheque;

    private String operationNumber;

    /**
     * Set and read only through setMerchandId and getMerchandId, under this spelling.
     */
    private String merchandId;

    public String getTransactionUnicalId() {
        return transactionUnicalId;
    }

    public void setTransactionUnicalId(String transactionUnicalId) {
        this.transactionUnicalId = transactionUnicalId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(String terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getCtrlCheque() {
        return ctrlCheque;
    }

    public void setCtrlCheque(String ctrlCheque) {
        this.ctrlCheque = ctrlCheque;
    }

    public IcmpOperationType getIcmpOperationType() {
        return icmpOperationType;
    }

    public void setIcmpOperationType(IcmpOperationType icmpOperationType) {
        this.icmpOperationType = icmpOperationType;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getMerchandId() {
        return merchandId;
    }

    public void setMerchandId(String merchandId) {
        this.merchandId = merchandId;
    }

    @Override
    public String toString() {
        // Lists every field except transactionUnicalId, and a null field prints as the text null,
        // for example amount='null'.
        return "TransactionInputData{" +
                "amount='" + amount + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", icmpOperationType=" + icmpOperationType +
                ", terminalNumber='" + terminalNumber + '\'' +
                ", authType='" + authType + '\'' +
                ", ctrlCheque='" + ctrlCheque + '\'' +
                ", operationNumber='" + operationNumber + '\'' +
                ", merchandId='" + merchandId + '\'' +
                '}';
    }
}
