/*
 * Builds a device command with class 0x80, instruction 0xf0, both parameters zero and no data.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class FormatDevice extends Command {

	public FormatDevice() {
		cla = (byte) 0x80;
		ins = (byte) 0xf0;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
