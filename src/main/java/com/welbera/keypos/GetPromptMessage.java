/*
 * Builds the command that requests prompt messages by their IDs.
 */
package com.welbera.keypos;

import java.util.Iterator;
import java.util.List;

/**
 * 获取提示语命令
 */
public class GetPromptMessage extends Command {

	public GetPromptMessage(List<Integer> msgID) {
		cla = 0x7e;
		ins = 0x44;
		p1 = 0x07;
		p2 = 0x01;
		sendData = null;
		if (msgID != null) {
			sendData = new byte[msgID.size()];
			int index = 0;
			Iterator<Integer> itr = msgID.iterator();
			while (itr.hasNext()) {
				// Each ID is sent as one byte holding only its low byte, for at most 20 IDs, and a
				// null list sends no data field.
				sendData[index++] = (byte) (itr.next() & 0x0000ffff);
				if (index >= 20)
					break;
			}
		}
		le = 0;
	}

}
