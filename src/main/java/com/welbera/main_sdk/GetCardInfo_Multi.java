/*
 * Builds a command with class 0x7e, instruction 0x33, enc in p1 and type in p2; the data is
 * timeout followed by keyID.
 */
package com.welbera.main_sdk;

import com.welbera.keypos.Command;

public class GetCardInfo_Multi extends Command {

	public GetCardInfo_Multi(byte keyID, byte timeout, byte type, byte enc) {
		cla = (byte) 0x7e;
		ins = 0x33;
		p1 = enc;
		p2 = type;
		sendData = new byte[] { timeout, keyID };
		le = 0;
	}
}
