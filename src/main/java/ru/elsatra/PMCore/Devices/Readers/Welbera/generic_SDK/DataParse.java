/*
 * Turns a card-reader reply into readable text, with one labelled line per field. The first byte
 * gives the card type, and only type 0 is decoded; any other type yields an empty string. For type
 * 0 the reply is read in a fixed order: a three-byte service code, a track-2 length byte and its
 * data, an owner-name length and data, a card-number length and data, then four expiry bytes.
 * Length bytes are read as unsigned. When a declared field would run past the array, the text
 * built so far is returned with "data out of range" appended.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import com.welbera.api.util.Util;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.TransData;

public class DataParse {
    /**
     * offset is the only read cursor, and each field moves it forward by exactly the bytes it
     * uses, so the fields must be read in this order.
     */
    public static String parseCardData(byte[] recvData) {
        String dispTextString = "";
        int offset = 0;
        // judge card type
        byte cardType = recvData[offset++];
        if (cardType == 0) {
            // mag card
            dispTextString += "is magcard\n";
            // service code
            byte[] bServiceCode = new byte[3];
            System.arraycopy(recvData, offset, bServiceCode, 0, bServiceCode.length);
            offset += bServiceCode.length;
            String serviceCodeString = new String(bServiceCode);
            dispTextString += "service code = " + serviceCodeString + "\n";
            // track length and data
            // track2
            int track2Length = recvData[offset++];
            // Java bytes are signed, so adding 256 restores the unsigned length; for example, raw
            // 0xC8 reads as -56 and becomes 200.
            if (track2Length < 0)
                track2Length += 256;
            // When bit 0x40 of encryptedMode is set, the unsigned length is halved, so a raw byte
            // of 0x90 (144) becomes 72.
            if ((TransData.encryptedMode & 0x40) == 0x40)
                track2Length /= 2;
            // When the top bit of encryptedMode is set, track 2 arrives as a padded block shown as
            // hex rather than text; a length of 37 rounds up to 40 bytes read.
            if ((TransData.encryptedMode & (byte) 0x80) == (byte) 0x80) {
                // encrypted, make it multiple times of 8
                int encryptedTrackLength = ((track2Length + 7) / 8) * 8;
                if (encryptedTrackLength + offset > recvData.length)
                    return dispTextString + "data out of range\n";
                byte[] track = new byte[encryptedTrackLength];
                System.arraycopy(recvData, offset, track, 0, track.length);
                offset += track.length;
                dispTextString += "encrypted track data:" + Util.BytesToString(track) + "\n";
            } else if (track2Length != 0) {
                if (track2Length + offset > recvData.length)
                    return dispTextString + "data out of range\n";
                byte[] track2 = new byte[track2Length];
                System.arraycopy(recvData, offset, track2, 0, track2.length);
                offset += track2.length;
                String track2String = new String(track2);
                dispTextString += "track2:" + track2String + "\n";
            }

            // 姓名
            int ownerNameLength = recvData[offset++];
            if (ownerNameLength < 0)
                ownerNameLength += 256;
            if (ownerNameLength != 0) {
                if (ownerNameLength + offset > recvData.length)
                    return dispTextString + "data out of range\n";
                byte[] ownerName = new byte[ownerNameLength];
                System.arraycopy(recvData, offset, ownerName, 0, ownerName.length);
                offset += ownerName.length;
                String ownerNameString = new String(ownerName);
                dispTextString += "owner's name:" + ownerNameString + "\n";
            }
            // 卡号
            int cardNumberLength = recvData[offset++];
            if (cardNumberLength < 0)
                cardNumberLength += 256;
            if (cardNumberLength != 0) {
                if (cardNumberLength + offset > recvData.length)
                    return dispTextString + "data out of range\n";
                byte[] cardNumber = new byte[cardNumberLength];
                System.arraycopy(recvData, offset, cardNumber, 0, cardNumber.length);
                offset += cardNumber.length;
                String cardNumberString = new String(cardNumber);
                dispTextString += "card number:" + cardNumberString + "\n";
            }

            // 到期日
            byte[] expireDate = new byte[4];
            System.arraycopy(recvData, offset, expireDate, 0, expireDate.length);
            offset += expireDate.length;
            String expireDateString = new String(expireDate);
            dispTextString += "expire date:" + expireDateString + "\n";
        }
        return dispTextString;
    }
}
