/*
 * Turns hex into bytes, two characters per byte: "0A1F" gives 0x0A, 0x1F. A trailing odd character
 * is ignored, and non-hex characters throw NumberFormatException.
 */
package m4bank.ru.icmplibrary.operation;

public class ParserMessageByte {

    public byte[] convertHexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
