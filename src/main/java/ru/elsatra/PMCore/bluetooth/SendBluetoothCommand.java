/*
 * Exchanges framed commands with a Bluetooth reader over an RFCOMM socket. ConnectBluetoothDevice
 * must run first, because it opens the socket and the streams that SendData, RecvData and
 * Disconnect share. send_string and ExternalAuth each write one frame and then block until one
 * reply is read. Outgoing frames are AA 55, a little-endian two-byte payload length, the payload
 * and a two-byte CRC. When the static auth flag is set, send_string keeps the reply payload, and
 * ExternalAuth decrypts it with ThreeDes and sends it back inside a command APDU.
 */
package ru.elsatra.PMCore.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import bluetooth.APDUHelper;
import bluetooth.CommandAPDU;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.javatuples.Pair;
import org.joou.payme.UByte;

import ru.elsatra.PMCore.Devices.Readers.Welbera.ThreeDes;
import ru.elsatra.PMCore.Helpers.BuildHelper;

public class SendBluetoothCommand
{
    protected BluetoothDevice device;
    protected BluetoothSocket CurrentSocket;
    protected OutputStream OutputStream;
    protected InputStream InputStream;

    /**
     * The flag is static, so one value is shared by every instance rather than kept per device.
     */
    static boolean auth;

    /**
     * Holds the payload of the last reply that send_string read while auth was set, and stays null
     * until then.
     */
    private byte[] random = null;

    public SendBluetoothCommand(BluetoothDevice device)
    {
        this.device = device;
    }

    public void setAuth(boolean _auth) { auth = _auth; }
    public boolean getAuth() { return auth; }
    public BluetoothDevice getDevice() { return device; }
    private String bytesToHex(byte[] bytes)
    {
       return new String(Hex.encodeHex(bytes));
    }

    private Pair<byte[], byte[]> RecvData()
    {
        try
        {
            byte[] header = new byte[4];
            // A reply may arrive in several chunks, so each part is read in full.
            DataInputStream in = new DataInputStream(this.InputStream);
            in.readFully(header);

            // Bytes 2 and 3 of the header give a little-endian length. For example, 05 00 means 5,
            // so 3 payload bytes, 2 code bytes and 2 CRC bytes follow. The short cast turns
            // lengths above 32767 negative, and the check below rejects those as well as 0 and 1.
            short len = (short)((header[3] & 0xFF) * 256 + (header[2] & 0xFF));
            if (len < 2)
                return null;

            byte[] packet = new byte[len - 2];
            byte[] code = new byte[2];

            byte[] crc = new byte[2];

            in.readFully(packet);
            in.readFully(code);
            in.readFully(crc);

            if (BuildHelper.isDev)
                Log.d("SendBluetoothCommand", " Received: " + bytesToHex(packet) + " " + bytesToHex(code) + " " + bytesToHex(crc));

            // The pair holds the code first and the payload second. The CRC is consumed and logged
            // but not returned.
            return new Pair<byte[], byte[]>(code, packet);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    public void ConnectBluetoothDevice(final String uuid)
    {
        try
        {
            // The insecure variant opens the link without requiring an authenticated link key.
            // connect blocks until it succeeds or throws.
            this.CurrentSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(uuid));
            this.CurrentSocket.connect();
            this.OutputStream = CurrentSocket.getOutputStream();
            this.InputStream = CurrentSocket.getInputStream();

        }
        catch (IOException e)
        {
            // On failure the streams keep their earlier values, which are null on a new object.
            Log.e("SendBluetoothCommand", e.getMessage());
        }
    }

    public String send_string(String command)
    {
        try
        {
            // The first four characters of the command are dropped before hex decoding. A shorter
            // string or non-hex text throws and causes a disconnect, after which the read below
            // fails and "" is returned.
            SendData(hexStringToByteArray(command.substring(4)));

            if(BuildHelper.isDev)
                Log.d("send_string", " Send: " + command);
        }
        catch (Exception ex)
        {
                Disconnect();
        }

        try
        {
            Pair<byte[], byte[]> result = RecvData();
            if(result == null)
            {
                Log.d("send_string", " Not receive data");
            }
            else
            {
                if(getAuth())
                {
                    random = result.getValue1();
                }

                if(BuildHelper.isDev)
                    Log.d("SendBluetoothCommand", bytesToHex(result.getValue0()) + " " + bytesToHex(result.getValue1()));
                // The result is the code hex, a space and the payload hex, for example "1234 0102"
                // for code 12 34 and payload 01 02.
                return bytesToHex(result.getValue0()) + " " + bytesToHex(result.getValue1());
            }
        } catch (Exception e) {
            Log.e("send_string", e.getMessage());
            Disconnect();
        }

        return "";
    }

    private void SendData(byte[] _sendData)
    {
        Byte[] sendData = new Byte[_sendData.length];
        for (int i = 0; i < sendData.length; i++)
        {
            sendData[i] = _sendData[i];
        }

        ArrayList<Byte> data = new ArrayList<>();

        //Format APDU
        data.add((byte)0xAA);
        data.add((byte)0x55);

        // The length is written low byte first, so a 300-byte payload gives 2C 01. Lengths above
        // 65535 lose their upper bits.
        data.add((byte)(sendData.length & 0x00FF));
        data.add((byte)((sendData.length & 0xFF00) >> 8));

        data.addAll(Arrays.asList(sendData));

        // CalculateCRC returns the CRC with its bytes swapped, so writing the low byte first sends
        // the true high byte first. For example, a CRC of 0x1234 is returned as 0x3412 and sent as
        // 12 34.
        short crc  = (short)CalculateCRC(_sendData, _sendData.length);

        // CRC, reversed
        data.add((byte)(crc & 0xFF));
        data.add((byte)((crc & 0xFF00) >> 8));

        byte[] packet = new byte[data.size()];

        for(int i = 0; i < packet.length; i++)
            packet[i] = data.get(i);

        try
        {
            // Write errors are printed and not rethrown, so callers still wait for a reply.
            this.OutputStream.write(packet);
            if(BuildHelper.isDev)
                Log.d("SendBluetoothCommand", " Sent: " + bytesToHex(packet));
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    public static int CalculateCRC(byte[] data, int len)
    {
        // The int literal 0xFFFFFFFF is -1 widened to a long, so every bit is set. The first shift
        // and mask keep only the low 16 bits, which gives an effective start of 0xFFFF.
        long temp = 0xFFFFFFFF;
        long crc = 0xFFFFFFFF;

        for (int i = 0; i < len; i++)
        {
            if(data[i] < 0)
                temp = ((short)data[i] & 0xFF);
            else
                temp = ((short)data[i]);

            crc = crc ^ temp;
            for (int j = 0; j < 8; j++)
            {
                short flag = (short)(crc & 0x01);

                // Each input bit shifts the register right by one, and 0x8408 is XORed in when the
                // bit shifted out was 1. The 0x7FFF mask clears the sign bits that the arithmetic
                // shift copies in.
                crc = ((int)crc >> 1);
                crc &= 0x7FFF;

                if (flag == 1)
                    crc ^= 0x8408;

                crc &= 0xFFFF;
            }
        }

        // Splits the 16-bit CRC into its low and high bytes and returns them swapped.
        short l = (short)(crc % 256);
        short h = (short)(crc / 256);
        return l << 8 | h;
    }

    public String ExternalAuth() {
        //Key (the real 3DES key goes here)
        byte[] key = new byte[16];

        // random must already be filled by a send_string call made with auth set. The decrypted
        // bytes become the command data.
        byte[] decryptedRandom = ThreeDes.decryptMode(key, random);

        //ExternalAuth
        if (decryptedRandom != null)
        {
            CommandAPDU capdu = new CommandAPDU();
            capdu.byCase = CommandAPDU.CommandCaseEnum.CASE_3;
            capdu.byCLA = UByte.valueOf(128);
            capdu.byINS = UByte.valueOf(19);
            capdu.byP1 = UByte.valueOf(0);
            capdu.byP2 = UByte.valueOf(0);
            capdu.byLc = new UByte[] {UByte.valueOf(0),UByte.valueOf(16)};
            capdu.strData = UByte.valueOf(decryptedRandom);

            APDUHelper apduHelper = new APDUHelper();

            byte[] packet = apduHelper.PackCommandAPDU(capdu);
            SendData(packet);

            try
            {
                Pair<byte[], byte[]> result = RecvData();
                if(result != null)
                {
                    if(BuildHelper.isDev)
                        Log.d("SendBluetoothCommand", bytesToHex(result.getValue0()) + " " + bytesToHex(result.getValue1()));
                    return bytesToHex(result.getValue0()) + " " + bytesToHex(result.getValue1());
                }
            } catch (Exception e) {
                Log.e("SendBluetoothCommand","send_string " + e.getMessage());
            }
        }
        // Returns "" when decryption gives null or no reply is read.
        return "";

    }


    public void Disconnect() {
        if(BuildHelper.isDev)
            Log.d("SendBluetoothCommand", " disconnecting");

        try
        {
            // The streams are closed before the socket. If one close throws, the remaining ones
            // are skipped.
            if (this.OutputStream != null)
                this.OutputStream.close();

            if (this.InputStream != null)
                this.InputStream.close();

            if (this.CurrentSocket != null)
                this.CurrentSocket.close();
        }
        catch (IOException e)
        {
            if(BuildHelper.isDev)
                Log.e("SendBluetoothCommand", e.getMessage());
        }
    }

    /**
     * Throws DecoderException on an odd number of characters or on a non-hex character.
     */
    public static byte[] hexStringToByteArray(String s) throws DecoderException {
        return Hex.decodeHex(s.toCharArray());
    }
}
