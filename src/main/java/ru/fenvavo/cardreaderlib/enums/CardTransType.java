package ru.fenvavo.cardreaderlib.enums;

/** How the card was read. */
public enum CardTransType {
    MAGNETIC_STRIPE, MANUAL, CHIP, FALLBACK, CONTACTLESS_MS, CONTACTLESS_EMV
}
