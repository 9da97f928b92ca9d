/*
 * Holds a 5-byte RID and a key index. setRID copies the first five bytes of its argument.
 */
package com.welbera.main_sdk;

public class CAPK_List {
	public byte[] RID;
	public byte CA_PKIndex;
	public CAPK_List()
	{
		RID = new byte[5];
	}
	public void setRID(byte[] data)
	{
		System.arraycopy(data, 0, RID, 0, 5);
	}
	public void setCA_PKIndex(byte data)
	{
		CA_PKIndex = data;
	}
}
