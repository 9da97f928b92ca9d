/*
 * Decodes a hex-encoded BER-TLV string into a map from upper-cased tag to value hex, moving a
 * cursor p over hex characters. Constructed values stay raw hex, a repeated tag overwrites the
 * earlier entry, and null input gives null.
 */
package m4bank.ru.icmplibrary.operation.emv;

import java.util.HashMap;
import java.util.Map;

public class TlvDecoder {

    public static Map<String, String> parseTags(String tlv) {
        if (tlv == null) {
            return null;
        }

        HashMap<String, String> tags = new HashMap<>();
        int l = 0, len = 0;
        int p = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(tlv);

        int length = sb.length();
        String tag;
        String value;
        while (p < length) {
            // A 00 first byte stops the scan.
            len = Integer.parseInt(sb.substring(p, p + 2), 16);
            if (len == 0) {
                break;
            }
            // Low five bits all set mean a two-byte tag: 9F02 gives 0x9F & 0x1F = 0x1F, so p moves
            // by 4.
            if ((len & 0x1f) == 0x1f) {
                if (length < p + 4) {
                    return tags;
                }
                tag = sb.substring(p, p + 4);
                p += 4;
            } else {
                if (length < p + 2) {
                    return tags;
                }
                tag = sb.substring(p, p + 2);
                p += 2;
            }
            if (length < p + 2) {
                break;
            }

            len = Integer.parseInt(sb.substring(p, p + 2), 16);

            // Below 0x80 the byte is the length itself; 0x81 and 0x82 read it from the next one or
            // two bytes; any other form ends parsing with what was collected.
            if ((len & 0x7f) == len) {
                l = len;
                p += 2;
            } else if (len == 0x81) {
                if (length < p + 4) {
                    return tags;
                }
                l = Integer.parseInt(sb.substring(p + 2, p + 4), 16);
                p += 4;
            } else if (len == 0x82) {
                if (length < p + 6) {
                    return tags;
                }
                l = Integer.parseInt(sb.substring(p + 2, p + 6), 16);
                p += 6;
            } else {
                return tags;
            }

            if (l <= 0) {
                continue;
            }

            // Lengths count bytes, so a value takes l*2 hex characters; a value running past the
            // string ends the loop.
            len = p + l * 2;
            if (len > length) {
                break;
            }

            value = sb.substring(p, len);
            tags.put(tag.toUpperCase(), value);
            p = len;
        }
        return tags;
    }
}
