/*
 * Holds one application's terminal parameters in fixed-size arrays and serialises them into a byte
 * record for adding an AID. It also builds shorter length-prefixed records for deleting or reading
 * one. The variable-length setters copy only as many bytes as the matching length field says, so
 * each length must be set before its data.
 */
package com.welbera.main_sdk;

public class AID_new {
	/**
	 * Number of valid bytes in Aid. It bounds both setAid and Add_AID, so it must be from 0 to 16,
	 * the size of Aid, or the copies throw.
	 */
	public byte Aid_len;
	public byte[] Aid;
	public byte bAppSelIndicator;
	public byte DefaultDDOLLen;
	public byte[] DefaultDDOL;
	public byte DefaultTDOLLen;
	public byte[] DefaultTDOL;
	public byte[] TerminalApplVersion;
	public byte[] TerminalFloorLimit;
	public byte[] ThresholdValue;
	public byte TargetPercentage;
	public byte MaxTargetPercentage;
	public byte[] TAC_Denial;
	public byte[] TAC_Online;
	public byte[] TAC_Default;
	
	public AID_new()
	{
		// These capacities set the limits: Aid holds 16 bytes and each DOL holds 20. The other
		// arrays match the fixed byte counts that their setters and Add_AID copy.
		Aid = new byte[16];
		DefaultDDOL  = new byte[20];
		DefaultTDOL = new byte[20];
		TerminalApplVersion = new byte[2];
		TerminalFloorLimit = new byte[4];
		ThresholdValue = new byte[4];
		TAC_Denial = new byte[5];
		TAC_Online = new byte[5];
		TAC_Default = new byte[5];
		
	}
	
	public void setAid_len(byte len)
	{
		Aid_len = len;
	}
	
	/**
	 * Copies Aid_len bytes, so setAid_len must be called first. A data array shorter than that
	 * length throws.
	 */
	public void setAid(byte[] data)
	{
		System.arraycopy(data,0,Aid,0,Aid_len);
	}
	
	public void setbAppSelIndicator(byte value)
	{
		bAppSelIndicator = value;
	}
	
	public void setDefaultDDOLLen(byte len)
	{
		DefaultDDOLLen = len;
	}
	
	public void setDefaultDDOL(byte[] data)
	{
		System.arraycopy(data,0,DefaultDDOL,0,DefaultDDOLLen);
	}

	public void setDefaultTDOLLen(byte len)
	{
		DefaultTDOLLen = len;
	}
	
	public void setDefaultTDOL(byte[] data)
	{
		System.arraycopy(data,0,DefaultTDOL,0,DefaultTDOLLen);
	}
	
	public void setTerminalApplVersion(byte[] data)
	{
		System.arraycopy(data,0,TerminalApplVersion,0,2);
	}
	
	public void setTerminalFloorLimit(byte[] data)
	{
		System.arraycopy(data,0,TerminalFloorLimit,0,4);
	}
	
	public void setThresholdValue(byte[] data)
	{
		System.arraycopy(data,0,ThresholdValue,0,4);
	}
	
	public void setTargetPercentage(byte value)
	{
		TargetPercentage = value;
	}
	
	public void setMaxTargetPercentage(byte value)
	{
		MaxTargetPercentage = value;
	}
	
	public void setTAC_Denial(byte[] data)
	{
		System.arraycopy(data,0,TAC_Denial,0,5);
	}
	
	public void setTAC_Online(byte[] data)
	{
		System.arraycopy(data,0,TAC_Online,0,5);
	}
	
	public void setTAC_Default(byte[] data)
	{
		System.arraycopy(data,0,TAC_Default,0,5);
	}
		
	public byte[] Add_AID()
	{
		byte[] returnData = null;
		// Scratch buffer. The largest possible record is 1+16+1+1+20+1+20+2+4+4+1+1+15 = 87 bytes,
		// well under 500.
		byte[] TempData = new byte[500];
		int nIndex = 0;
		// The layout is a length-prefixed AID, the selection indicator, a length-prefixed DDOL and
		// a length-prefixed TDOL. Fixed fields of 2, 4 and 4 bytes follow, then two percentage
		// bytes and three 5-byte TACs. For example, a 7-byte AID with empty DOLs gives
		// 1+7+1+1+1+10+2+15 = 38 bytes.
		TempData[nIndex++] = Aid_len;
		System.arraycopy(Aid,0,TempData,nIndex,Aid_len);
		nIndex+=Aid_len;
		
		TempData[nIndex++] = bAppSelIndicator;
		TempData[nIndex++] = DefaultDDOLLen;
		System.arraycopy(DefaultDDOL,0,TempData,nIndex,DefaultDDOLLen);
		nIndex += DefaultDDOLLen;
		
		TempData[nIndex++] = DefaultTDOLLen;
		System.arraycopy(DefaultTDOL, 0, TempData,nIndex, DefaultTDOLLen);
		nIndex += DefaultTDOLLen;
		System.arraycopy(TerminalApplVersion, 0, TempData,nIndex, 2);
		nIndex += 2;
		System.arraycopy(TerminalFloorLimit, 0, TempData,nIndex, 4);
		nIndex += 4;
		System.arraycopy(ThresholdValue, 0, TempData,nIndex, 4);
		nIndex += 4;
		
		TempData[nIndex++] = TargetPercentage;
		TempData[nIndex++] = MaxTargetPercentage;
		
		System.arraycopy(TAC_Denial, 0, TempData,nIndex, 5);
		nIndex += 5;
		System.arraycopy(TAC_Online, 0, TempData,nIndex, 5);
		nIndex += 5;
		System.arraycopy(TAC_Default, 0, TempData,nIndex, 5);
		nIndex += 5;
		// Trims the record to the bytes actually written.
		returnData = new byte[nIndex];
		System.arraycopy(TempData, 0, returnData,0, nIndex);
		
		return returnData;
	}
	/**
	 * Neither this method nor Get_AID reads the object's fields. Both return the given length byte
	 * followed by the first len bytes of AID, so their records are identical.
	 */
	public byte[] Del_AID(byte len,byte[] AID)
	{
		byte[] returnData = new byte[len + 1];
		returnData[0] = len;
		System.arraycopy(AID, 0, returnData,1,len);
		return returnData;	
	}
	public byte[] Get_AID(byte len,byte[] AID)
	{
		byte[] returnData = new byte[len + 1];
		returnData[0] = len;
		System.arraycopy(AID, 0, returnData,1,len);
		return returnData;	
	}
}
