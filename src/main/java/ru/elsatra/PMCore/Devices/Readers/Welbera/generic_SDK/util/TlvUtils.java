/*
 * Parses a hex string as BER-TLV and turns each element of the returned list into a Tlv holding
 * the tag hex, the value length in bytes and the value hex.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.HexUtil;

import java.util.ArrayList;
import java.util.List;

/** Reads the BER-TLV elements of a hex string (parsed by com.payneteasy:ber-tlv). */
public class TlvUtils {

    public static List<Tlv> builderTlvList(String hex) {
        List<Tlv> res = new ArrayList<>();
        for (BerTlv tlv : new BerTlvParser().parse(HexUtil.parseHex(hex)).getList()) {
            // Constructed elements get an empty value and length 0, and the loop doesn't descend
            // into them.
            String value = tlv.isConstructed() ? "" : tlv.getHexValue();
            // Halving the hex length gives bytes; "0840" gives 2.
            res.add(new Tlv(HexUtil.toHexString(tlv.getTag().bytes), value.length() / 2, value));
        }
        return res;
    }
}
