package ru.fenvavo.cardreaderlib.readers.host;

/** The operation a host reader completed. */
public enum TransactionTypeHostReader {
    PAYMENT, REFUND, RECONCILIATION
}
