/*
 * Maps two-digit card entry codes to constants; getFromCode matches the code string exactly and
 * returns null for any unlisted code, including null.
 */
package m4bank.ru.icmplibrary.operation.enums;

/**
 * Тип негоциации карты и терминала
 */
public enum CardEntryType {

    MAGNETIC_STRIPE("02"), MANUAL("01"), CHIP("05"), FALLBACK("80"), CONTACTLESS_MS("09"), CONTACTLESS_EMV("07");

    private final String code;

    CardEntryType(String code){
        this.code = code;
    }

    public static CardEntryType getFromCode(String code){
        for (CardEntryType c: CardEntryType.values()) {
            if (c.code.equals(code)){
                return c;
            }
        }
        return null;
    }
}
