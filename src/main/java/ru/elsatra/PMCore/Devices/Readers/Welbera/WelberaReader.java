/*
 * Drives a card reader over a Bluetooth RFCOMM socket by wrapping command APDUs in frames made of
 * a sync pair, a little-endian length and a CRC, then reading back framed replies that are split
 * into data and a status code. Connect opens the socket, fetches a 16-byte random, answers it with
 * ExternalAuth and then reads the serial that later events carry. StartTransaction runs EMVStep1,
 * which sends step 0 with the amount and date and, for chip cards, step 1, then reports through
 * Events or onErrorOccured; transactionResult sends step 2 and disconnects. Every command is
 * followed by a read on the same shared streams, so calls must come after Connect and must not
 * overlap.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.javatuples.Pair;
import org.joou.payme.UByte;

import bluetooth.CommandAPDU;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.APDU.APDUParser;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.PMEngine;

public class WelberaReader extends BaseBluetoothDevice {
    public WelberaReader(BluetoothDevice device) {super(device);}

    private final String TAG = "WelberaReader";

    /**
     * Set by ConnectBluetoothDevice and closed, together with the two streams, by Disconnect.
     */
    protected BluetoothSocket CurrentSocket;
    protected OutputStream OutputStream;
    protected InputStream InputStream;
    /**
     * Hex form of the decimal serial read by GetSerial; it stays null until GetSerial succeeds and
     * is passed into MagDataReceived and ICEDataReceived.
     */
    public String ReaderSerial;

    /**
     * Challenge data from GetRandom, which ExternalAuth decrypts; Connect resets it before each
     * run.
     */
    byte[] random = null;

    /**
     * Optional listener; every use checks it for null first.
     */
    public WelberaReaderEvents Events;

    public static String bytesToHex(byte[] bytes) {
        return PMEngine.bytesToHex(bytes);
    }

    public static byte[] hexStringToByteArray(String hexString) throws DecoderException {
        return PMEngine.hexStringToByteArray(hexString);
    }

    /**
     * Reflected CRC-16 with polynomial 0x8408, starting from all ones, over the first len bytes.
     * The two bytes of the result are swapped before it is returned.
     */
    public static int CalculateCRC(byte[] data, int len) {
        int crc = -1;
        for (int i = 0; i < len; ++i) {
            // Masking the negative byte keeps its value in 0..255; XORing the sign-extended byte,
            // for example -1, would flip every upper bit of crc.
            if(data[i] < 0){
                short temp = (short) (0x00FF&data[i]);
                crc = crc ^ temp;
            }else{
                crc = crc ^ data[i];
            }

            for (int j = 0; j < 8; j++) {
                short chk = (short)(crc & 0x0001);
                // Clearing bit 15 after the shift removes the ones left over from the initial -1,
                // so after the first byte crc stays within 16 bits.
                crc = (crc>>1)&0x7FFF;
                if (chk == 1) {
                    crc = crc ^ 0x8408;
                }
                crc = crc & 0xFFFF;
            }
        }

        // Swaps the bytes: a CRC of 0x1234 gives hi 0x34 and lo 0x12 and returns 0x3412, so
        // SendData puts 0x12 on the wire first.
        short hi = (short)(crc % 0x100);
        short lo = (short)(crc / 0x100);
        return (hi<<8) | lo;
    }

    // Bluetooth-related methods

    protected void ConnectBluetoothDevice() throws IOException {
        CurrentSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        // connect blocks until the link is up or throws; the streams are only taken once it has
        // succeeded.
        CurrentSocket.connect();
        OutputStream = CurrentSocket.getOutputStream();
        InputStream = CurrentSocket.getInputStream();
    }

    /**
     * Any failure is reported through onErrorOccured and ends the sequence early, so GetSerial
     * runs only after both the random and the authentication succeed.
     */
    public void Connect() {
        try {
            ConnectBluetoothDevice();
        } catch (Exception e) {
            e.printStackTrace();
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return;
        }

        // Up to 3 attempts to obtain the authentication random; an earlier session's one is not reused
        random = null;
        // The loop stops early once 16 or more bytes have arrived; a null or shorter reply uses up
        // one of the three attempts.
        for (int i = 0; i < 3; ++i) {
            if (random != null && random.length >= 16) break;
            GetRandom();
        }

        if (random == null || random.length < 16) {
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return;
        }

        boolean res = ExternalAuth();
        if (res) GetSerial();
    }

    /**
     * The reply data is expected as ASCII decimal digits, which are stored in hex, so "255"
     * becomes "ff". Empty data, including the case where RecvData returns null, makes Long.valueOf
     * throw, and that path reports an error without firing ReaderReady.
     */
    public void GetSerial() {
        CommandAPDU capdu = new CommandAPDU();

        capdu.byCase = CommandAPDU.CommandCaseEnum.CASE_3;
        capdu.byCLA = UByte.valueOf(0x7E);
        capdu.byINS = UByte.valueOf(0x44);
        capdu.byP1 = UByte.valueOf(0x02);
        capdu.byP2 = UByte.valueOf(0x01);

        byte[] packet = APDUHelper.PackCommandAPDU(capdu);
        SendData(packet);

        Pair<byte[], byte[]> result = RecvData();
        byte[] data = new byte[0];
        if (result != null)
            data = result.getValue1();

        try {
            if (!Arrays.toString(data).isEmpty()) {
                long dec = Long.valueOf(new String(data));
                ReaderSerial = Long.toHexString(dec);
                if (Events != null)
                    Events.ReaderReady();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return;
        }
    }

    /**
     * Passes the random to ThreeDes.decryptMode and sends the result back as 16 data bytes. It
     * returns false only when decryption yields null; otherwise it returns true once a reply read
     * has been attempted.
     */
    public boolean ExternalAuth() {
        // Reader authentication key (placeholder)
        byte[] keyBytes = new byte[16];
        byte[] decryptedRandom = ThreeDes.decryptMode(keyBytes, random);
        if (decryptedRandom == null) {
            onErrorOccured("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.");
            return false;
        }

        CommandAPDU capdu = new CommandAPDU();

        capdu.byCase = CommandAPDU.CommandCaseEnum.CASE_3;
        capdu.byCLA = UByte.valueOf(0x80);
        capdu.byINS = UByte.valueOf(0x13);
        capdu.byP1 = UByte.valueOf(0x00);
        capdu.byP2 = UByte.valueOf(0x00);
        // Lc is fixed at 16, so PackCommandAPDU copies exactly the first 16 decrypted bytes.
        capdu.byLc[0] = UByte.valueOf(0x00);
        capdu.byLc[1] = UByte.valueOf(0x10);
        capdu.strData = UByte.valueOf(decryptedRandom);

        byte[] packet = APDUHelper.PackCommandAPDU(capdu);
        SendData(packet);

        RecvData();

        return true;
    }

    public void GetRandom() {
        CommandAPDU capdu = new CommandAPDU();

        capdu.byCase = CommandAPDU.CommandCaseEnum.CASE_2;
        capdu.byCLA = UByte.valueOf(0x80);
        capdu.byINS = UByte.valueOf(0x14);
        capdu.byP1 = UByte.valueOf(0x00);
        capdu.byP2 = UByte.valueOf(0x00);
        // Le of 0x0010 asks for 16 bytes, which is the length Connect checks for.
        capdu.byLe[0] = UByte.valueOf(0x00);
        capdu.byLe[1] = UByte.valueOf(0x10);

        byte[] packet = APDUHelper.PackCommandAPDU(capdu);
        SendData(packet);

        Pair<byte[], byte[]> result = RecvData();
        // random changes only on a non-null reply, so a failed read leaves it null within Connect.
        if (result != null)
            random = result.getValue1();
    }

    // Bit mask of card modes accepted by the reader
    private byte GetSupportedCards() {
        // Bits 0, 1, 6 and 7 combine to 0xC3, which is sent as P1 of every transaction step.
        byte P1 = 0;

        P1 |= (1<<0);
        P1 |= (1<<1);
        P1 |= (1<<7);
        P1 |= (1<<6);

        return P1;
    }

    public void StartTransaction(long amount) {
        EMVStep1(amount);
    }

    /**
     * Sends step 2 with data made of 0x00 and either the given EMV hex or one of two fixed tag
     * strings, then disconnects. The result is the reply data in hex with its first three bytes
     * removed, so "0102039F27" yields "9F27". It returns null on a decode error, on no reply, or
     * when the reply has three bytes or fewer.
     */
    public String transactionResult(boolean success, String emvData) {
        String strApdu = "00";

        if (emvData != null && !emvData.equals("")) {
            if (BuildHelper.isDev)
                Logger.Companion.d(TAG, " [transactionResult] emv_data exists - sending to card as raw");
            // emvData is joined in as raw hex, so it must have an even number of valid hex digits
            // or the decoding below fails.
            strApdu += emvData;
        } else {
            if (BuildHelper.isDev)
                Logger.Companion.d(TAG, " [transactionResult] emv_data not exists - sending to card generated success/unsuccess string");
            if (success) {
                strApdu += "8a023030";
            } else {
                strApdu += "8a025a33";
            }
        }

        if (BuildHelper.isDev)
            Logger.Companion.d(TAG, " strApdu: " + strApdu);

        byte[] data;
        try {
            data  = hexStringToByteArray(strApdu);
        } catch (DecoderException e) {
            e.printStackTrace();
            onErrorOccured("Ошибка чтения карты");
            return null;
        }

        Pair<byte[], byte[]> cardReply = StartTransaction((byte) 2, data);
        if (cardReply == null)
            return null; // error occurred

        String replyData = bytesToHex(cardReply.getValue1());
        if (BuildHelper.isDev) {
            String replyCode = bytesToHex(cardReply.getValue0());
            Logger.Companion.d(TAG, " transactionResult: code: " + replyCode + " data: " + replyData);
        }

        // Reached only when a reply arrived; the early null returns above leave the socket open.
        Disconnect();
        if (replyData.length() > 6)
            return replyData.substring(6);
        return null;
    }

    /**
     * Linear search through APDUParser.map by index for the first entry whose first equals hex; it
     * returns that entry's second, or null when nothing matches.
     */
    private String getFieldDescr(String hex) {
        int l = APDUParser.map.size();
        String field = null;
        for (int i = 0; i < l; i++) {
            if (hex.equals(APDUParser.map.get(i).first)) {
                field = APDUParser.map.get(i).second;
                break;
            }
        }
        return field;
    }

    /**
     * Builds the step-0 data as hex digits that are read as BCD: one byte of wait time (0x3C), six
     * bytes of zero-padded amount, six bytes of date and time, and a final 0x00. An amount of 1500
     * becomes 00 00 00 00 15 00. A negative amount adds '-', which fails to decode and is reported
     * as a read error.
     */
    private void EMVStep1(long amount) {
        String waitCardTime = "3C";

        String amt = "";
        String amount_str = Long.toString(amount);

        for (int i = amount_str.length(); i < 12; ++i) {
            amt += "0";
        }
        amt += amount_str;

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String date = df.format(new Date());
        // Removing the century leaves yyMMddHHmmss, which is 12 digits or six bytes.
        date = date.substring(2);

        String dataString = waitCardTime + amt + date + "00";

        if (BuildHelper.isDev)
            Logger.Companion.d(TAG, " Reader start transaction: " + dataString);

        byte[] data;
        try {
            data  = hexStringToByteArray(dataString);
        } catch (DecoderException e) {
            e.printStackTrace();
            onErrorOccured("Ошибка чтения карты");
            return;
        }
        Pair<byte[], byte[]> result = StartTransaction((byte)0x00, data);

        // A first status byte of 0x90 means success; the first data byte then picks magnetic
        // stripe (0), EMV (1) or PayPass (2).
        if (result != null && result.getValue0()[0] == (byte)0x90) {
            byte[] bytes = result.getValue1();
            if (BuildHelper.isDev)
                Logger.Companion.d(TAG,  " EMV Result Code: " + bytesToHex(bytes));

            switch (bytes[0]) {
                case 0x00: {
                    if (BuildHelper.isDev)
                        Logger.Companion.d(TAG, "PMCore Card type: magcard");
                    String encodedCardData = bytesToHex(bytes);
                    // Eight hex characters remove the first four data bytes, and "9000" is
                    // appended to the remaining track data.
                    encodedCardData = encodedCardData.substring(8, encodedCardData.length());
                    encodedCardData += "9000";

                    if (BuildHelper.isDev)
                        Logger.Companion.d(TAG, " MagCard: " + encodedCardData);

                    Disconnect();
                    if (Events != null)
                        Events.MagDataReceived(ReaderSerial, encodedCardData);
                }
                break;
                case 0x01:
                case 0x02: {
                    CardTypes cardType = CardTypes.EMV;
                    if (bytes[0] == 0x02)
                        cardType = CardTypes.PayPass;

                    // Bytes 2 and 3 hold the chip data length, so fewer than four bytes cannot be
                    // parsed.
                    if (bytes.length < 4) {
                        onErrorOccured("Ошибка чтения карты");
                        return;
                    }

                    ByteBuffer bb = ByteBuffer.allocate(2);
                    bb.order(ByteOrder.BIG_ENDIAN);
                    bb.put(bytes[2]);
                    bb.put(bytes[3]);
                    // Big-endian, so 0x01 0x0A gives 266.
                    short icDataLenght = bb.getShort(0);
                    if (icDataLenght == (short) 0x00 && Events != null) {
                        onErrorOccured("В платеже отказано.");
                        return;
                    }

                    if (BuildHelper.isDev)
                        Logger.Companion.d(TAG, "PMCore icDataLenght: " + icDataLenght);

                    // Rounds up to a multiple of 8, so 266 becomes 272; the mask keeps lengths
                    // above 0x7FFF from turning negative. When fewer bytes arrived, the rest of
                    // the buffer stays zero.
                    int encryptedICDataLenght = (((icDataLenght & 0xFFFF) + 7) / 8) * 8;
                    byte[] encryptedData = new byte[encryptedICDataLenght];

                    System.arraycopy(bytes, 0x04, encryptedData, 0, Math.min(bytes.length - 4, encryptedData.length));
                    String iceData1 = bytesToHex(encryptedData);
                    if (BuildHelper.isDev)
                        Logger.Companion.d(TAG,  " ICEData1: " + iceData1);

                    // Step 1 carries no data of its own; its reply has to contain at least two
                    // bytes before the part that is used.
                    Pair<byte[], byte[]> result1 = StartTransaction((byte)0x01, null);
                    if (result1 != null && result1.getValue0()[0] == (byte)0x90 && result1.getValue1().length >= 2) {
                        bytes = result1.getValue1();

                        // The first two bytes are skipped and the rest is zero-padded to a
                        // multiple of 8, so 21 reply bytes give 19 copied into 24.
                        int encryptedICDataLenght1 = ((bytes.length-2 + 7) / 8) * 8;
                        encryptedData = new byte[encryptedICDataLenght1];

                        System.arraycopy(bytes, 0x02, encryptedData, 0, bytes.length - 2);

                        String iceData2 = bytesToHex(encryptedData);
                        if ( BuildHelper.isDev)
                            Logger.Companion.d(TAG, " ICEData2 " + iceData2);

                        if(Events != null)
                            Events.ICEDataReceived(ReaderSerial, iceData1, iceData2, cardType, null);
                    } else
                        onErrorOccured("Ошибка чтения карты");
                }
                break;
                default:
                    // Unknown card detected
                    break;
            }
        } else if (result != null) {
            // These status codes map to user messages, shown only when Events is set; other codes
            // are not reported.
            switch (result.getValue0()[0]) {
                case 0x6f: {
                    if (Events != null)
                        onErrorOccured("Операция отменена.");
                }
                break;
                case 0x71: {
                    if (Events != null)
                        onErrorOccured("Ошибка чтения чипа карты, попробуйте ещё раз.");
                }
                break;
                case (byte)0x92: {
                    if (Events != null)
                        onErrorOccured("Время ожидания карты истекло.");
                }
                break;
                case (byte)0x93: {
                    if (Events != null)
                        onErrorOccured("Ошибка чтения магнитной полосы карты, попробуйте ещё раз.");
                }
                break;
            }
        }
    }

    /**
     * Builds the shared transaction command, with the supported-card mask as P1 and the step
     * number as P2. With null data, byLc and strData keep whatever CommandAPDU gives them.
     */
    private Pair<byte[], byte[]> StartTransaction(byte step, byte[] data) {
        CommandAPDU capdu = new CommandAPDU();

        capdu.byCase = CommandAPDU.CommandCaseEnum.CASE_3;
        capdu.byCLA = UByte.valueOf(0x7E);
        capdu.byINS = UByte.valueOf(0x41);
        capdu.byP1 = UByte.valueOf(GetSupportedCards());
        capdu.byP2 = UByte.valueOf(step);

        if (data != null) {
            // Lc is big-endian, so 20 bytes give 00 14, while the outer frame length in SendData
            // is little-endian.
            capdu.byLc[1] = UByte.valueOf(data.length & 0x00FF);
            capdu.byLc[0] = UByte.valueOf((data.length & 0xFF00) >> 0x08);
            capdu.strData = UByte.valueOf(data);
        }
        byte[] packet = APDUHelper.PackCommandAPDU(capdu);
        SendData(packet);
        return RecvData();
    }

    // Output
    // Send APDU to Welbera
    protected void SendData(byte[] _sendData) {
        // Boxes the bytes so that Arrays.asList can add them to the Byte list.
        Byte[] sendData = new Byte[_sendData.length];

        for (int i = 0; i < sendData.length; i++)
            sendData[i] = _sendData[i];

        ArrayList<Byte> data = new ArrayList<>();

        // The frame is AA 55, the APDU length low byte first, the APDU, then the CRC of the APDU
        // alone; a 5-byte APDU gives AA 55 05 00 followed by the APDU and two CRC bytes.
        data.add((byte)0xAA);
        data.add((byte)0x55);

        data.add((byte)(sendData.length & 0x00FF));
        data.add((byte)((sendData.length & 0xFF00) >> 0x08));

        data.addAll(Arrays.asList(sendData));

        short crc = (short)CalculateCRC(_sendData, _sendData.length);
        // Because CalculateCRC swaps the bytes, these two lines send the CRC high byte first.
        data.add((byte)( (crc & 0x00FF)       ));
        data.add((byte)( (crc & 0xFF00) >> 0x08));

        byte[] packet = new byte[data.size()];
        for (int i = 0; i < packet.length; ++i)
            packet[i] = data.get(i);

        try {
            // A write failure is only printed, and callers still go on to RecvData.
            OutputStream.write(packet);
            if(BuildHelper.isDev)
                Logger.Companion.d(TAG, " Sent: " + bytesToHex(packet));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void Disconnect() {
        Logger.Companion.d(TAG, " disconnecting");
        try {
            if (OutputStream != null)
                OutputStream.close();

            if(InputStream != null)
                InputStream.close();

            if(CurrentSocket != null)
                CurrentSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Input
    // Receive APDU from Welbera
    // Returns pair
    // first - result code
    // second - data
    protected Pair<byte[], byte[]> RecvData() {
        try {
            byte[] header = new byte[4];

            // A reply may arrive in several chunks, so each part is read in full.
            DataInputStream in = new DataInputStream(InputStream);
            in.readFully(header);

            // The length is little-endian in header bytes 2 and 3 and counts the data plus the two
            // status bytes but not the CRC, so AA 55 12 00 means 16 data bytes. Values of 0x8000
            // or more become negative in the short and also return null.
            short len = (short) (((header[3] & 0x00FF) * 0x100) + (header[2] & 0x00FF));
            if (len < 2) return null;

            byte[] packet = new byte[len - 2];
            byte[] code = new byte[2];
            byte[] crc = new byte[2];

            in.readFully(packet);
            in.readFully(code);
            // The CRC bytes are read so that the whole frame is drained from the stream; they are
            // only logged.
            in.readFully(crc);

            if(BuildHelper.isDev) {
                Logger.Companion.d(TAG, " Received: " + bytesToHex(packet));
                Logger.Companion.d(TAG, " Code: " + bytesToHex(code));
                Logger.Companion.d(TAG, " CRC: " + bytesToHex(crc));
            }

            return new Pair<>(code, packet);
        } catch (IOException e) {
            e.printStackTrace();

            onErrorOccured("Соединение с Pin-Pad'ом разорвано.");
            return null;
        }
    }

}
