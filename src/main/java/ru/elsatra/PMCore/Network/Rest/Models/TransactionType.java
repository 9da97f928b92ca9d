package ru.elsatra.PMCore.Network.Rest.Models;

/** The kind of a payment. */
public enum TransactionType {
    BankCard
}
