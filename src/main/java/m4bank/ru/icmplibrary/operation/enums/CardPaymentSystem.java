/*
 * Resolves a card payment system from either its code or its display name, falling back to UNKNOWN
 * instead of null when nothing matches.
 */
package m4bank.ru.icmplibrary.operation.enums;

/**
 * Платежные системы карт
 */
public enum CardPaymentSystem {

    AMEX("3","Amex"),
    VISA("4","Visa"),
    MASTERCARD("5","MasterCard"),
    MAESTRO("6","Maestro"),
    CHINA_UNION_PAY("11","Chup"),
    TCARD("12","Tcard"),
    UZCARD("13","Uzcard"),
    BELCART("9112","Belcard"),
    UNKNOWN("0"),
    ;

    private final String code;

    private final String namePaymentSystem;

    /**
     * Used only by UNKNOWN, whose name becomes the empty string.
     */
    CardPaymentSystem(String code) {
        this.code = code;
        namePaymentSystem = "";
    }

    CardPaymentSystem(String code, String namePaymentSystem) {
        this.code = code;
        this.namePaymentSystem = namePaymentSystem;
    }

    public String getCode() {
        return code;
    }

    public String getNamePaymentSystem() {
        return namePaymentSystem;
    }

    /**
     * Codes match whole strings only: 4 gives VISA and 9112 gives BELCART, while 41 or null gives
     * UNKNOWN.
     */
    public static CardPaymentSystem getFromCode(String code){
        for (CardPaymentSystem c: CardPaymentSystem.values()) {
            if (c.code.equals(code)){
                return c;
            }
        }
        return UNKNOWN;
    }

    /**
     * Names compare ignoring case, so VISA and visa both give VISA.
     */
    public static CardPaymentSystem getFromName(String namePaymentSystem){
        for (CardPaymentSystem c: CardPaymentSystem.values()) {
            if (c.namePaymentSystem.equalsIgnoreCase(namePaymentSystem)){
                return c;
            }
        }
        return UNKNOWN;
    }
}
