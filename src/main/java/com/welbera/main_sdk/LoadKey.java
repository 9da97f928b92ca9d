/*
 * Builds a command with class 0x7e and instruction 0x32. Both header parameters stay zero, and
 * Operation and the p2 argument are placed in front of the key bytes.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class LoadKey extends Command {
	public LoadKey(byte Operation, byte p2, byte[] key) {
		cla = (byte) 0x7e;
		ins = 0x32;
		this.p1 = 0;
		this.p2 = 0;
		byte[] pby = { Operation, p2};
		sendData = Util.concat(pby, key);
		le = 0;
	}
}
