/*
 * Builds a merchant-ID result from a device response by decoding it into a tag map and splitting
 * the terminal-ID group value into fixed-size pieces. Each full piece is 16 hex characters,
 * decoded into 8 bytes and turned into a string with the platform default charset. The builder is
 * returned without changes when the buffer is null or empty, or when the decoded map has no
 * entries.
 */
package m4bank.ru.icmplibrary.operation.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import m4bank.ru.icmplibrary.dto.MerchantIdResultData;
import m4bank.ru.icmplibrary.operation.emv.tlv.HexUtil;
import m4bank.ru.icmplibrary.operation.enums.transaction.IcmpTransactionTag;

public class GetMerhantResultBuilder {
    /**
     * Length of one terminal ID in hex characters, two per byte.
     */
    private final int lengthTerminalId = 16;
    private BerTlvDecoder berTlvDecoder;

    public GetMerhantResultBuilder() {
        berTlvDecoder = new BerTlvDecoder();
    }

    public MerchantIdResultData.Builder build(byte[] aOutBufferData, long[] aOutBufferSize){
        MerchantIdResultData.Builder builder = new MerchantIdResultData.Builder();
        Map mapTags;
        if(aOutBufferData != null && aOutBufferData.length > 0){
            HexUtil.toFormattedHexString(aOutBufferData);
            BerTlvDecoder berTlvDecoder = new BerTlvDecoder();
            mapTags = berTlvDecoder.decode(aOutBufferData, aOutBufferSize);
            if(mapTags != null && !mapTags.isEmpty()){
                builder = appendBuilderFromTlvMap(builder, mapTags);
            }
        }
        return builder;
    }

    private MerchantIdResultData.Builder appendBuilderFromTlvMap(MerchantIdResultData.Builder aBuilder, Map<String, String> aTlvMap){
        String terminalIdCollection = aTlvMap.get(IcmpTransactionTag.RESPONSE_TERMINAL_IG_GROUP.getCodeTag());
        // The list and the result code "0" are set only when the value holds at least one full ID.
        if (terminalIdCollection != null && terminalIdCollection.length() >= lengthTerminalId) {
            List<String> array = new ArrayList();
            int i = 0;
            int end;
            // Each pass takes the first 16 characters, or the whole remainder if it is shorter,
            // then drops them from the string; i stays 0 throughout. For 40 characters, the pieces
            // are 16, 16 and 8 characters long.
            for( ;terminalIdCollection.length() > 0;terminalIdCollection=terminalIdCollection.substring(end,terminalIdCollection.length())){
                if (terminalIdCollection.length() < lengthTerminalId) {
                    end = terminalIdCollection.length();
                } else {
                    end = lengthTerminalId;
                }
                String part = terminalIdCollection.substring(i, end);
                array.add(createTID(part));
            }
            aBuilder.setMerchantIdDataList(array);
            aBuilder.setResultCode("0");
        }
        return aBuilder;
    }

    private String createTID(String part){
        byte[] data = hexStringToByteArray(part);
        String TID = new String(data);
        return TID;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of hex digits becomes one byte, with the first digit shifted left four bits,
        // so "4142" gives the bytes 0x41 and 0x42.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }}
