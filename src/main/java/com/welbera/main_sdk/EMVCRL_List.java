/*
 * Holds the RID, key index and serial number of one listed entry. GetSendData joins them into the
 * same 9-byte key that EMVCRL sends for delete and get.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

public class EMVCRL_List {
	public byte[] RID;
	public byte CA_PKIndex;
	public byte[] SerialNo;
	public EMVCRL_List()
	{
		RID = new byte[5];
		SerialNo = new byte[3];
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
