/*
 * Builds a full masked card number by keeping the BIN and appending the masked PAN's characters
 * beyond the BIN's length; in every other case it returns the masked PAN unchanged, null included.
 */
package m4bank.ru.icmplibrary.operation.builder;

public class MaskedPanBuilder {

    public static String create(String bin, String maskedPan) {
        if (maskedPan != null && bin != null && bin.length() > 0 && maskedPan.length() > bin.length()) {
            bin += maskedPan.substring(bin.length(), maskedPan.length());
        } else{
            bin = maskedPan;
        }
        return bin;
    }
}
