/*
 * Serializes APDU objects into the byte arrays sent to the reader. Command packing writes the four
 * header bytes, then, by command case, the two-byte Lc, the data and the two-byte Le; response
 * packing appends the two status bytes after the data.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

import java.util.ArrayList;

import org.joou.payme.UByte;

import bluetooth.ArrayHelpers;
import bluetooth.CommandAPDU;
import bluetooth.ResponseAPDU;

public class APDUHelper {

    /**
     * Lc is read big-endian, so {0x00, 0x10} gives 16, and strData must hold at least that many
     * entries for cases 3 and 4. An unrecognized case returns null.
     */
    public static byte[] PackCommandAPDU(CommandAPDU capdu) {
        ArrayList<UByte> list = new ArrayList<>();

        list.add(capdu.byCLA);
        list.add(capdu.byINS);
        list.add(capdu.byP1);
        list.add(capdu.byP2);

        int dataLen = capdu.byLc[0].intValue()*256 + capdu.byLc[1].intValue();
        switch(capdu.byCase) {
            case CASE_1:
                break;
            case CASE_2:
                for(int i=0;i<2;i++)
                    list.add(capdu.byLe[i]);
                break;
            case CASE_3:
                for(int i=0;i<2;i++)
                    list.add(capdu.byLc[i]);
                for(int i=0;i<dataLen;i++)
                    list.add(capdu.strData[i]);
                break;
            case CASE_4:
                for(int i=0;i<2;i++)
                    list.add(capdu.byLc[i]);
                for(int i=0;i<dataLen;i++)
                    list.add(capdu.strData[i]);
                for(int i=0;i<2;i++)
                    list.add(capdu.byLe[i]);
                break;
            default:
                return null;
        }
        return ArrayHelpers.ByteListToArray(list);
    }

    public static byte[] PackResponseAPDU(ResponseAPDU rapdu) {
        // The buffer holds byLr data bytes with SW1 and SW2 after them, so byLr 3 gives a 5-byte
        // array.
        byte[] buffer = new byte[rapdu.byLr + 2];

        System.arraycopy(rapdu.strData, 0, buffer, 0, rapdu.byLr);
        buffer[rapdu.byLr] = rapdu.bySW1;
        buffer[rapdu.byLr + 1] = rapdu.bySW2;

        return buffer;
    }
}
