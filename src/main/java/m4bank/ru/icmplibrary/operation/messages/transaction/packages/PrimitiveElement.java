package m4bank.ru.icmplibrary.operation.messages.transaction.packages;

/**
 * Простой элемент BER-TLV: тег, длина и значение, все в hex.
 */
public class PrimitiveElement {
    protected final String tag;
    protected final String value;

    public PrimitiveElement(String tag, String value) {
        this.tag = tag;
        // an odd-length hex value gets its leading zero back
        this.value = value.length() % 2 == 0 ? value : "0" + value;
    }

    public String getData() {
        return tag + length(value.length() / 2) + value;
    }

    static String length(int n) {
        if (n < 0x80)
            return String.format("%02X", n);
        return n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n);
    }
}
