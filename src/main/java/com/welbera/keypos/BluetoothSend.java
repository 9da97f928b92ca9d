/*
 * Frames outgoing payloads and unpacks incoming frames for the Bluetooth link. OnSend wraps a
 * payload as 0xAA 0x55, a two-byte length, the payload and a two-byte CRC. parseData reverses
 * this: it checks the length field and recomputes the CRC over the payload, throwing CommException
 * on any mismatch. Both methods share CalculateCRC.
 */
package com.welbera.keypos;

import android.util.Log;

import com.welbera.api.util.Util;
import com.welbera.bluetooth.exception.CommException;

public class BluetoothSend {

	/**
	 * @param sendData
	 *            需要发送的数据
	 * @return 包装过的数据
	 */
	public static byte[] OnSend(byte[] sendData) {
		// A null payload yields null instead of an empty frame.
		byte[] sendBytes = null;
		if (sendData != null) {
			// 长度,0xAA55 2bytes use for recongnizing data,2bytes use for dataLen,2bytes use for crc
			int length = sendData.length + 4 + 2;
			// 构建包装过的数据数组
			sendBytes = new byte[length];
			// frame header 0xAA55
            sendBytes[0] = (byte)0xaa;
            // For example, a 3-byte payload gives a 9-byte frame, with the data at indexes 4 to 6
            // and the CRC at 7 and 8.
            sendBytes[1] = (byte)0x55;
			sendBytes[2] = Util.getNumLow(length - 4 - 2);
			sendBytes[3] = Util.getNumHigh(length - 4 - 2);
			// sendbyte
			System.arraycopy(sendData, 0, sendBytes, 4, sendData.length);
			
			int crc = CalculateCRC(sendData, sendData.length);
			sendBytes[sendBytes.length-2] = Util.getNumLow(crc);
			sendBytes[sendBytes.length-1] = Util.getNumHigh(crc);
			Log.i("BluetoothSend", "onSend frame bluetooth " + Util.BytesToString(sendBytes));
		}
		return sendBytes;

	}
	
	public static byte[] parseData(byte[] rcvData) throws CommException
	{

		// Anything shorter than header, length and CRC (6 bytes) cannot be a frame.
		if (rcvData == null || rcvData.length < 4 + 2)
		{
			throw new CommException(CommException.DATA_PARSE_FAIL);
		}
		Log.i("BluetoothSend", "onreceive frame " + Util.BytesToString(rcvData));
		int dataLen = Util.getInteger(rcvData[3], rcvData[2]);
		
		Log.i("BluetoothSend", ":" + dataLen);
		// The length may not exceed the bytes between header and CRC. The CRC is read from the
		// last two bytes of the array, not from right after the payload.
		if (dataLen < 0 || dataLen > rcvData.length - 4 - 2)
		{
			throw new CommException(CommException.DATA_PARSE_FAIL);
		}
		byte[] descData = new byte[dataLen];
		try
		{
			System.arraycopy(rcvData, 4, descData, 0, descData.length);
		}
		catch (Exception e)
		{
			throw new CommException(CommException.DATA_PARSE_FAIL);
		}
		
		int crc = Util.getInteger(rcvData[rcvData.length-1], rcvData[rcvData.length-2]);
		int localCrc = CalculateCRC(descData, descData.length);
		if(crc != localCrc)
		{
			Log.i("BluetoothSend", "crc \u93cd\uffe0\u7359\u9351\u6d2a\u654a\u951b\u4f8a\u7d12");
			throw new CommException(CommException.CRC_IS_NOT_RIGHT);
		}
		
		return descData;
	}

	/**
	 * crc校验
	 * 
	 * @param data
	 *            send data
	 * @param len
	 *            length
	 * @return crc with its two bytes swapped
	 */
	private static int CalculateCRC(byte[] data, int len) {
		// Bitwise CRC-16 with the reflected polynomial 0x8408 and start value 0xffff. The start
		// value is sign-extended to -1 as an int, so masking with 0x7fff after each shift clears
		// the upper bits.
		short temp = (short) 0xffff;
		int crc = temp;
		int tmp;
		int n;
		short chk;
		for (n = 0; n < len; n++) {
			if (data[n] < 0) {
				tmp = data[n] & 0x00ff;
				crc = crc ^ tmp;
			} else
				crc = crc ^ data[n];

			for (int i = 0; i < 8; i++) {

				chk = (short) (crc & 1);
				crc = crc >> 1;
				crc = crc & 0x7fff;
				if (chk == 1)
					crc = crc ^ 0x8408;
				crc = crc & 0xffff;

			}

		}
		// The final 16-bit value is split into its low and high bytes, which are swapped on
		// return; for example 0x1234 becomes 0x3412.
		int hi = ((short) (crc % 256));
		int lo = ((short) (crc / 256));

		crc = (hi << 8) | lo;
		return crc;

	}

}
