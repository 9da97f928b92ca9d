package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class EMVDeleteCAPK extends Command {
    /**
     * 删除驱动 RAM 内的公钥
     * @param rid RID:由 MPOS 组装处理，解析上位机传送的 RID,5 字节
     * @param pkIndex 公钥索引：参照 tag '8F',1 字节(0XFF 删除所有的公钥；X#.key 文件中的公钥；准备替换升
		级新增的公钥加载到 POS 后，再删除掉 X#.key)
     * @param deletefiletag 若允许删除#.key 公钥索引为#的公钥：0：未允许，1：允许
     */
	public EMVDeleteCAPK(byte[] rid,byte pkIndex,byte deletefiletag)
	{
		this.cla = 0x7E;
		this.ins = 0x44;
    	this.p1 = 0x01;
    	this.p2 = deletefiletag;
    	byte[] temp = new byte[1];
		temp[0] = pkIndex;
		// Payload is the RID followed by the index byte, 6 bytes for a 5-byte RID.
		this.sendData = Util.concat(rid, temp);
    	this.le = 0x00;
	}
	
	/**
	 * 删除 CAPK 参数
	 * @param deletefile 删除 CAPK 参数,1 字节
		0：删除驱动 RAM 内的 CAPK,但是不删除驱动闪存内的 CAPK 参数文件
		1：同时删除驱动 RAM 内的 CAPK,和驱动闪存内的 CAPK 参数文件
	 */
	public EMVDeleteCAPK(byte deletefile)
	{
		this.cla = 0x7E;
		this.ins = 0x44;
    	this.p1 = 0x01;
    	this.p2 = deletefile;
    	// With no payload, the device has only p2 to go on.
    	this.sendData = null;
    	this.le = 0x00;
	}
}
