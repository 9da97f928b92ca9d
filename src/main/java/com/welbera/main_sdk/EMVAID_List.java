/*
 * Holds an AID length and a 16-byte AID buffer that callers fill.
 */
package com.welbera.main_sdk;

public class EMVAID_List {
	public byte AID_Length;
	public byte[] AID;
	public EMVAID_List()
	{
		AID = new byte[16];
	}
}
