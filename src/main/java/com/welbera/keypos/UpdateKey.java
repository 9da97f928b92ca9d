/*
 * Builds the key update command, with the key type in p2 and the key data sent raw for types 0x00
 * and 0xF0, or otherwise behind a mode byte and a length byte.
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

public class UpdateKey extends Command {
	public UpdateKey(byte keyType, Util.EncryptedMode algorithType, byte[] data) {
		cla = (byte) 0x80;
		ins = 0x15;
		p1 = 0x00;
		p2 = keyType;
		if (p2 == (byte) 0xF0 || p2 == 0x00) {
			sendData = data;
		} else {
			byte[] header = new byte[2];
			header[0] = (algorithType == Util.EncryptedMode.ECB) ? (byte)0x00 : 0x01;
			// The length byte is data.length - 8, with a further 4 taken off for types 1 to 4; for
			// example, 28 bytes of type 2 give 16.
			if (p2 >= 0x01 && p2 <= 0x04) {
				header[1] = Util.getNumLow(data.length -8 - 4);
			} else {
				header[1] = Util.getNumLow(data.length - 8);
			}
			sendData = Util.concat(header, data);
		}
		le = 0;
	}
}
