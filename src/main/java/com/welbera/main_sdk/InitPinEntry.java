/*
 * Builds a command with class 0x7e and instruction 0x30 whose data is the caller's array itself,
 * with no copy.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class InitPinEntry extends Command {

	public InitPinEntry(byte[] data) {
		cla = (byte) 0x7e;
		ins = (byte) 0x30;
		p1 = (byte) 0x00;
		p2 = (byte) 0x00;
		sendData =data ;
		le = 0;
	}

}
