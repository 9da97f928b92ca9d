/*
 * Stand-in for Ingenico's PCL TransactionIn: the transaction's amount, currency and kind.
 */
package com.ingenico.pclservice;

/**
 * Holds one transaction's values set by the caller; amount starts as "0".
 */
public class TransactionIn {
    private String amount = "0";
    private String currencyCode;
    private String operation;
    private String authorizationType;
    private String ctrlCheque;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setCtrlCheque(String ctrlCheque) {
        this.ctrlCheque = ctrlCheque;
    }
}
