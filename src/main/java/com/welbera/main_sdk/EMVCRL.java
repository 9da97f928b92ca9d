/*
 * Holds one entry keyed by an RID, a key index and a 3-byte serial number, plus optional
 * additional data. It builds the payloads for add, delete and get.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

public class EMVCRL {
	private byte[] RID;
	private byte CA_PKIndex;
	private byte[] SerialNo;
	private byte AdditionalDataLen;
	private byte[] AdditionalData;
	
	public EMVCRL()
	{
		RID = new byte[5];
		SerialNo = new byte[3];
		AdditionalData = new byte[10];
	}
	
	public void setRID(byte[] data)
	{
		System.arraycopy(data, 0, RID, 0, 5);
	}
	
	public void setCA_PKIndex(byte data)
	{
		CA_PKIndex = data;
	}
	
	public void setSerialNo(byte[] data)
	{
		System.arraycopy(data, 0, SerialNo, 0, 3);
	}
	
	public void setAdditionalDataLen(byte data)
	{
		AdditionalDataLen = data;
	}
	
	public void setAdditionalData(byte[] data)
	{
		// Copies AdditionalDataLen bytes, so setAdditionalDataLen must be called first. A length
		// above 10 makes the copy throw.
		System.arraycopy(data, 0, AdditionalData, 0, AdditionalDataLen);
	}
	
	public byte[] AddSendData()
	{
		byte[] returndata = null;
		byte[] temp1 = new byte[1];
		temp1[0]  = CA_PKIndex;
		byte[] temp2 = new byte[1];
		temp2[0] = AdditionalDataLen;
		// The add payload is the RID (5 bytes), the index, the serial (3 bytes), the data length,
		// and then that many data bytes. It is 10 bytes with no additional data and 14 bytes with
		// 4.
		byte[] tmpdata = Util.concat(RID, temp1);
		tmpdata = Util.concat(tmpdata, SerialNo);
		tmpdata = Util.concat(tmpdata, temp2);
		// With a zero length, only the length byte is sent and no data bytes follow.
		if(AdditionalDataLen != 0)
		{
			byte[] temp3 = new byte[AdditionalDataLen];
			System.arraycopy(AdditionalData, 0, temp3, 0, AdditionalDataLen);
			tmpdata = Util.concat(tmpdata, temp3);
		}
		returndata = tmpdata;
		return returndata;
	}
	/**
	 * Delete and get both send the same 9-byte key of RID, index and serial, without the
	 * additional data.
	 */
	public byte[] DelSendData()
	{
		byte[] returndata = null;
		byte[] temp1 = new byte[1];
		temp1[0]  = CA_PKIndex;
		byte[] tmpdata = Util.concat(RID, temp1);
		tmpdata = Util.concat(tmpdata, SerialNo);
		returndata = tmpdata;
		return returndata;
	}
	public byte[] GetSendData()
	{
		byte[] returndata = null;
		byte[] temp1 = new byte[1];
		temp1[0]  = CA_PKIndex;
		byte[] tmpdata = Util.concat(RID, temp1);
		tmpdata = Util.concat(tmpdata, SerialNo);
		returndata = tmpdata;
		return returndata;
	}
}
