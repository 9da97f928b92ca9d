/*
 * Builds the device key generation command from fixed header bytes and data converted from "0400".
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

/***
 * 设备生成密钥
 */
public class GenerateDevKey extends Command {
	public GenerateDevKey(){
		String temp = "0400";
		cla = (byte) 0x80;
		ins = 0x16;
		p1 = 0x00;
		p2 = 0x00;
		sendData = Util.StringToBytes(temp);
		le = 0;
	}
}
