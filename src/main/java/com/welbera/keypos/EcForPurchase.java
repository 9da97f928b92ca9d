/*
 * Builds the electronic cash purchase command, whose data is the amount string followed by the
 * current time.
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 电子现金消费命令
 */
public class EcForPurchase extends Command {

	public EcForPurchase(String amt) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = sDateFormat.format(new Date());
		// Dropping the first two year digits leaves the twelve digits yyMMddHHmmss before
		// Util.StringToBytes converts the whole string.
		String tmp = date.substring(2, date.length());
		String temp = amt + tmp;
		byte[] temp1 = Util.StringToBytes(temp);
		cla = (byte) 0x80;
		ins = 0x22;
		p1 = 0x00;
		p2 = 0x00;
		sendData = temp1;
		le = 0;
	}
	
}
