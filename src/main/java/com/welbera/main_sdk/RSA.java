/*
 * Builds a command with class 0x7e and instruction 0x34. The data is 0x67, operate, the single
 * length byte elen, then ebuf; elen is not checked against ebuf.length.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class RSA extends Command {

	public RSA(byte operate, byte ebuf[], byte elen) {
		cla = (byte) 0x7E;
		ins = (byte) 0x34;
		p1 = 0;
		p2 = 0;
		byte[] data = new byte[] { 0x67 , operate};
		byte[] pby = new byte[] { elen };
		byte[] senData = Util.concat(data, pby);
		sendData = Util.concat(senData, ebuf);

		le = 0;
	}
}
