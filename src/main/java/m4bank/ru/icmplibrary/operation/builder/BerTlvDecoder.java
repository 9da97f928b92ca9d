/*
 * Turns a raw device response buffer into a flat map from tag code to value. It parses the buffer
 * as BER-TLV, finds the constructed response tag and turns each of its child elements into a map
 * entry. Each entry is keyed by the tag's text with dashes removed and trimmed, matching the codes
 * used for lookups. Values are text for the reference-transaction and masked-PAN tags and hex for
 * every other tag.
 */
package m4bank.ru.icmplibrary.operation.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.IBerTlvLogger;

import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpTransactionTag;

public class BerTlvDecoder {
    /**
     * Parser logger that reports debug as disabled and discards every message.
     */
    private static final IBerTlvLogger EMPTY_LOGGER = new IBerTlvLogger() {
        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public void debug(String s, Object... objects) {
            //EMPTY!
        }
    };

    /**
     * Only the first aOutBufferSize[0] bytes are parsed, after a cast to int. Returns null rather
     * than an empty map when nothing was parsed, or when the response tag is absent or has no
     * children.
     */
    public Map decode(byte[] aOutBufferData, long[] aOutBufferSize) {
        Map mapTags = null;
        BerTlvParser pars = new BerTlvParser(EMPTY_LOGGER);
        BerTlvs tlvs = pars.parse(aOutBufferData, 0, (int) aOutBufferSize[0]);
        byte[] tagFd = IcmpTransactionTag.RESPONSE.getByteTag();
        BerTag berTagFd = new BerTag(tagFd, 0, tagFd.length);
        if (tlvs.getList() != null && tlvs.getList().size() > 0) {
            BerTlv berTlvFd = tlvs.find(berTagFd);
            if (berTlvFd != null && berTlvFd.getValues() != null && !berTlvFd.getValues().isEmpty()) {
                List<BerTlv> listBerTlv = berTlvFd.getValues();
                mapTags = convertByteToHexTagInArray(listBerTlv);
            }
        }
        return mapTags;
    }

    private Map convertByteToHexTagInArray(List<BerTlv> listBerTlv) {
        Map mapTags = new HashMap();
        if (listBerTlv != null && !listBerTlv.isEmpty()) {
            String valueTemp;
            String nameTemp;
            for (BerTlv berTlv : listBerTlv) {
                nameTemp = deleteSpecialSymbol(berTlv.getTag().toString());
                valueTemp = getValueTag(nameTemp, berTlv);
                // A tag that appears twice keeps the value of its last occurrence, because a later
                // put overwrites the earlier one.
                mapTags.put(nameTemp, valueTemp);
            }
        }
        return mapTags;
    }

    private String getValueTag(String nameTag, BerTlv berTlv){
        String value;
        if (nameTag.equals(IcmpTransactionTag.REFERENCE_TRANSACTION.getCodeTag()) ||
                nameTag.equals(IcmpTransactionTag.RESPONSE_MASKED_PAN.getCodeTag())) {
            value = berTlv.getTextValue();
        } else {
            value = berTlv.getHexValue();
        }
        return value;

    }

    private String deleteSpecialSymbol(String aName){
        return aName != null ? aName.replace("-","").trim() : aName;
    }
}
