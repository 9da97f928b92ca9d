/*
 * The two card operations a caller can request through TransactionComponents.
 */
package ru.fenvavo.cardreaderlib.enums;

public enum TransactionType {
    PAYMENT, REFUND
}
