/*
 * Builds a command with class 0x7e, instruction 0x31, zero parameters and no data.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetBattStatus extends Command {

	public GetBattStatus() {
		cla = (byte) 0x7e;
		ins = (byte) 0x31;
		p1 = 0x00;
		p2 = 0x00;
		sendData = null;
		le = 0;
	}
}
