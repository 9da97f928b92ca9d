package m4bank.ru.icmplibrary.operation.emv.tlv;

import java.nio.charset.StandardCharsets;

/**
 * com.payneteasy.tlv.HexUtil with the one member it lacks, hexToString.
 */
public class HexUtil {

    public static byte[] parseHex(String hex) {
        return com.payneteasy.tlv.HexUtil.parseHex(hex);
    }

    public static String toHexString(byte[] data) {
        return com.payneteasy.tlv.HexUtil.toHexString(data);
    }

    public static String toFormattedHexString(byte[] data) {
        return com.payneteasy.tlv.HexUtil.toFormattedHexString(data);
    }

    /** The text whose bytes the hex stands for; null stays null. */
    public static String hexToString(String hex) {
        return hex == null ? null : new String(parseHex(hex), StandardCharsets.UTF_8);
    }
}
