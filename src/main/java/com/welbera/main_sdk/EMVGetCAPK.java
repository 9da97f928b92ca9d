/*
 * Builds a command with p1 0x01 and p2 0x24. Its payload is the given RID followed by the one-byte
 * key index, which makes six bytes for a 5-byte RID.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class EMVGetCAPK extends Command {
	public EMVGetCAPK(byte[] rid,byte index)
	{
		this.cla = 0x7E;
		this.ins = 0x44;
    	this.p1 = 0x01;
    	this.p2 = 0x24;
    	byte[] temp = new byte[1];
		temp[0] = index;
		this.sendData	= Util.concat(rid, temp);
    	this.le = 0x00;
	}
}
