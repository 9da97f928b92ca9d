/*
 * Builds a command with no payload, p1 0x01 and p2 0x23, the same in every instance.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class EMVGetAllCAPK extends Command {
	public EMVGetAllCAPK()
	{
		this.cla = 0x7E;
		this.ins = 0x44;
    	this.p1 = 0x01;
    	this.p2 = 0x23;
    	this.sendData = null;
    	this.le = 0x00;
	}
}
