/*
 * Builds a command whose payload is 0x68, the mode byte, one length byte, then the data, with cla
 * 0x7E and ins 0x34 in the inherited header fields. Unlike AES, no key is sent.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class DUPKT extends Command {
    /**
     * DUPKT 的数据加密的数据
     * @param mode 数据分组模式 0：整组 1：按 8 字节分组
     * @param data
     * @param datalength
     */
    public DUPKT(byte mode,byte[] data, byte datalength)
    {
    	this.cla = 0x7E;
		this.ins = 0x34;
    	this.p1 = 0x00;
    	this.p2 = 0x00;
		byte[] temp1 = new byte[2];
		temp1[0] = 0x68;
		temp1[1] = mode;
		byte[] temp2 = new byte[1];
		temp2[0] = datalength;
		byte[] tmpdata = Util.concat(temp1,temp2);
		tmpdata = Util.concat(tmpdata,data);
    	this.sendData = tmpdata;
    	this.le = 0x00;
   }
}
