/*
 * Holds one CA public key and serialises it as the RID, the key index, a two-byte length, and then
 * the key body whose size that length records.
 */
package com.welbera.main_sdk;

public class CAPK {
	public byte[] RID; //5字节
	public byte CA_PKIndex;//1字节
	//按照文档上的顺序和长度添加即可
	public byte CA_HashAlgoIndicator;//1字节
	public byte CA_PKAlgoIndicator;//1字节
	public byte LengthOfCAPKModulus;//1字节
	/**
	 * sendData copies this whole array rather than LengthOfCAPKModulus bytes. A shorter modulus is
	 * therefore followed by the array's remaining bytes.
	 */
	public byte[] CAPKModulus;//248字节
	public byte LengthOfCAPKExponent;//1字节
	public byte[] CAPKExponent;//3字节
	public byte[] CAPKExpDate;//3字节
	public byte[] ChecksumHash;	//20字节
	public CAPK()
	{
		RID = new byte[5];
		CAPKModulus = new byte[248];
		CAPKExponent = new byte[3];
		CAPKExpDate = new byte[3];
		ChecksumHash = new byte[20];
	}
	
	public byte[] sendData() 
	{
		byte[] returnData = null; 
		byte[] tempData = new byte[512];//只是一个模拟存放数据的空间
		int lengthOfPKData = 0;
		int nowIndex = 0;
		int lengthIndex = 0;
		byte[] temp = new  byte[1];
		System.arraycopy(RID, 0, tempData,nowIndex, 5);
		nowIndex+=5;
		temp[0] = CA_PKIndex;
		System.arraycopy(temp, 0, tempData,nowIndex, 1);
		nowIndex++;
		// Reserves two bytes for the body length. They are filled in at the end, because the size
		// is known only after every field has been copied.
		lengthIndex = nowIndex;
		nowIndex += 2;
		temp[0] = CA_HashAlgoIndicator;
		System.arraycopy(temp, 0, tempData,nowIndex, 1);
		nowIndex++;
		temp[0] = CA_PKAlgoIndicator;
		System.arraycopy(temp, 0, tempData,nowIndex, 1);
		nowIndex++;
		temp[0] = LengthOfCAPKModulus;
		System.arraycopy(temp, 0, tempData,nowIndex, 1);
		nowIndex++;
		System.arraycopy(CAPKModulus, 0, tempData,nowIndex, CAPKModulus.length);
		nowIndex += CAPKModulus.length;
		temp[0] = LengthOfCAPKExponent;
		System.arraycopy(temp, 0, tempData,nowIndex, 1);
		nowIndex++;
		System.arraycopy(CAPKExponent, 0, tempData,nowIndex, CAPKExponent.length);
		nowIndex += CAPKExponent.length;
		System.arraycopy(CAPKExpDate, 0, tempData,nowIndex, 3);
		nowIndex += 3;
		System.arraycopy(ChecksumHash, 0, tempData,nowIndex, 20);
		nowIndex += 20;
		// The body length counts the bytes after the two length bytes. With the default array
		// sizes it is 1+1+1+248+1+3+3+20 = 278, which gives a 286-byte record once the 6-byte
		// prefix and the 2 length bytes are added.
		lengthOfPKData = nowIndex - lengthIndex - 2;
		// The length is split into its high and low byte: 278 gives 0x01 then 0x16.
		tempData[lengthIndex] = (byte)(lengthOfPKData/0x100);
		tempData[lengthIndex+1] = (byte)(lengthOfPKData%0x100);
		returnData = new byte[nowIndex];
		System.arraycopy(tempData, 0, returnData, 0, nowIndex);
		return returnData;
	}
}
