/*
 * Builds the command that stores prompt messages, with one record per map entry made of the key's
 * low byte, one length byte, then the GB2312 text.
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * 设置提示语命令
 */
public class SetPromptMessage extends Command {
	
	public SetPromptMessage(Hashtable<Integer, String> msg) throws Exception {
		cla = 0x7e;
		ins = 0x44;
		p1 = 0x07;
		p2 = 0x00;
		sendData = null;
		if (msg != null) {
			int index = 0;
			Iterator<Integer> itr = msg.keySet().iterator();
			while (itr.hasNext()) {
				Integer key = itr.next();
				byte[] sendValue = msg.get(key).getBytes("GB2312");
				byte[] temp = new byte[sendValue.length + 2];
				temp[0] = (byte) (key & 0x0000ffff);
				temp[1] = Util.getNumLow(sendValue.length);
				System.arraycopy(sendValue, 0, temp, 2, sendValue.length);
				sendData = Util.concat(sendData, temp);
				// At most 20 entries are packed, taken in the Hashtable's iteration order, which
				// need not match insertion order.
				if (++index >= 20)
					break;
			}
		}
		le = 0;
	}

}
