/*
 * Parses a card-read response buffer into multi-line text: card number, holder name, track 2
 * length and data, and expiry date. One running index walks the buffer. Each field's length comes
 * from the byte before it, so the order of the reads cannot change.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

public class DealTrackData {
	public static String dealData(byte nmode,byte[] DataBuffer)
	{
		byte EncryptIndicator = nmode;
		String returnStr = "";
		int nCartNArray_Lenth = 0;
		byte[] cCartNArray = null;
		int nCartEArray_Lenth = 0;
		byte[] cCartEArray = null;
		byte[] cTrack2Array = null;
		byte[] cExpDate = null;
		//字符指示数据中当前操作的下标
		int dataindex = 4;
		int plianTrack2Len = DataBuffer[dataindex]&0xff;
		dataindex += 1;
		int nEncryptTrack2Len = 0;
		// Encrypted track 2 is padded up to a multiple of 8: a length of 37 becomes 40, while 40
		// stays 40.
		if((plianTrack2Len % 8) > 0)
			nEncryptTrack2Len = (plianTrack2Len / 8 + 1)*8;
		else
			nEncryptTrack2Len = plianTrack2Len;
		// Bit 0x80 selects the padded encrypted length. Otherwise bit 0x40 selects packed data of
		// (len+1)/2 bytes, so 37 digits take 19 bytes. With neither bit set, the stated length is
		// copied.
		if((EncryptIndicator&0x40) == 0)
		{
			if((EncryptIndicator&0x80) == 0)
			{
				//获取二磁信息
				cTrack2Array = new byte[plianTrack2Len];
				System.arraycopy(DataBuffer, dataindex, cTrack2Array, 0, plianTrack2Len);
				dataindex += plianTrack2Len;
			}
			else
			{
				//获取加密二磁信息，密文
				cTrack2Array = new byte[nEncryptTrack2Len];
				System.arraycopy(DataBuffer, dataindex, cTrack2Array, 0, nEncryptTrack2Len);
				dataindex += nEncryptTrack2Len;
			}
		}
		else
		{
			if((EncryptIndicator&0x80) == 0)
			{
				int nTrack2ArrayLen = (plianTrack2Len+1)/2;
				//获取二磁信息
				cTrack2Array = new byte[nTrack2ArrayLen];
				System.arraycopy(DataBuffer, dataindex, cTrack2Array, 0, nTrack2ArrayLen);
				dataindex += nTrack2ArrayLen;
			}
			else
			{
				//获取加密二磁信息，密文
				cTrack2Array = new byte[nEncryptTrack2Len];
				System.arraycopy(DataBuffer, dataindex, cTrack2Array, 0, nEncryptTrack2Len);
				dataindex += nEncryptTrack2Len;
			}
		}
		//持卡人姓名数据
		nCartNArray_Lenth = DataBuffer[dataindex];
		dataindex += 1;
		// A zero length leaves the name null, and it is then printed as an empty value.
		if(nCartNArray_Lenth == 0)
		{
			cCartNArray = null;
		}
		else
		{
			//获取持卡人姓名
			cCartNArray = new byte[nCartNArray_Lenth];
			System.arraycopy(DataBuffer, dataindex, cCartNArray, 0, nCartNArray_Lenth);
		}
		// The index moves past the name in both branches. A zero length adds nothing.
		dataindex += nCartNArray_Lenth;
		//卡号信息
		nCartEArray_Lenth = DataBuffer[dataindex];
		dataindex += 1;
		cCartEArray = new byte[nCartEArray_Lenth];
		//获取卡号
		System.arraycopy(DataBuffer, dataindex, cCartEArray, 0, nCartEArray_Lenth);
		
		//二磁信息有效期
		dataindex += nCartEArray_Lenth;
		cExpDate = new byte[4];
		// The expiry is read as the 4 bytes that follow the card number.
		System.arraycopy(DataBuffer, dataindex, cExpDate, 0, 4);
		
		returnStr +=  "CardNumber= " + new String(cCartEArray) + "\n";
		if(cCartNArray == null)
		{
			returnStr += "CardHolderNmae= " + "\n";
		}
		else
		{
			returnStr += "CardHolderNmae= " + new String(cCartNArray) + "\n";
		}
		byte[] temp1 = new byte[1];
		// Reports the length of the copied array, so for encrypted data it is the padded length,
		// for example 40 rather than 37.
		temp1[0] = (byte)cTrack2Array.length;
		returnStr += "Track 2 Len =" + "0x" + Util.BytesToString(temp1) + "\n";
		returnStr += "Track 2 Data: " + Util.BytesToString(cTrack2Array) + "\n" ;
		returnStr += "Card Expiry Date: " + Util.BytesToString(cExpDate) +"\n";
		return returnStr;
	}
}
