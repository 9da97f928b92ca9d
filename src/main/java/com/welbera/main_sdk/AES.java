/*
 * Builds a command whose payload is 0x66, the mode byte, the key bytes, one length byte, then the
 * data, with cla 0x7E and ins 0x34 in the inherited header fields. The key is appended as given,
 * so the caller must have padded it already.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class AES extends Command{
	//mode: 加密模式，0：加密，1：解密
	//data: 加解密数据
	//datalength: 加解密数据的长度
	//key: 秘钥 ASCII 码形式，不足十六字节 0x20 补
	public AES(byte mode, byte[] data, byte datalength, byte[] key)
	{
		this.cla = 0x7E;
		this.ins = 0x34;
    	this.p1 = 0x00;
    	this.p2 = 0x00;
		byte[] temp1 = new byte[2];
		temp1[0] = 0x66;
		temp1[1] = mode;
		byte[] temp2 = new byte[1];
		temp2[0] = datalength;
		byte[] tmpdata = Util.concat(temp1,key);
		tmpdata = Util.concat(tmpdata,temp2);
		tmpdata = Util.concat(tmpdata,data);
    	this.sendData = tmpdata;
    	this.le = 0x00;	
	}
}
