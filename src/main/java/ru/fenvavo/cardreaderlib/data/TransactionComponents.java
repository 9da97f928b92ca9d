/*
 * Mutable bean of getters and setters carrying a card operation's inputs as strings, plus its
 * type; nothing is checked, so any field never set stays null.
 */
package ru.fenvavo.cardreaderlib.data;

import ru.fenvavo.cardreaderlib.enums.TransactionType;

/** What a card operation is started with; the amount is in minor units. */
public class TransactionComponents {
    private String currency;
    private String countryCode;
    private String currencyExponent;
    private String transactionUnicalId;
    /**
     * Decimal string in minor units, e.g. 150.00 in a two-digit currency is "15000";
     * IcmpCardReader passes it on unchanged.
     */
    private String amount;
    /**
     * IcmpCardReader.readCard reads only amount, currency, unique id and this type; it treats
     * anything but REFUND, null included, as a payment.
     */
    private TransactionType transactionType;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyExponent() {
        return currencyExponent;
    }

    public void setCurrencyExponent(String currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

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

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }
}
