/*
 * Sends the record built by CAPK.sendData as the payload of a command with p1 0x01 and p2 0x11.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class EMVAddCAPK extends Command {

	public EMVAddCAPK(CAPK data) {
		this.cla = 0x7E;
		this.ins = 0x44;
    	this.p1 = 0x01;
    	this.p2 = 0x11;
    	this.sendData = data.sendData();
    	this.le = 0x00;
	}

}
