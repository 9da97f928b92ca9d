/*
 * Builds a command with p1 0x08, the caller's p2, and the given bytes as payload, such as the
 * payloads that EMVCRL builds.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class EMVCRLOperate extends Command {

	public EMVCRLOperate(EMVCRL rid, byte p2, byte[] data) {
		this.cla = 0x7E;
		this.ins = 0x44;
    	this.p1 = 0x08;
    	this.p2 = p2;
    	this.sendData = data;
    	this.le = 0x00;
	}

}
