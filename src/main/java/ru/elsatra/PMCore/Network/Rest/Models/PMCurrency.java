package ru.elsatra.PMCore.Network.Rest.Models;

/** The merchant's currency. */
public class PMCurrency {
    public String code;
    public String symbol;
}
