/*
 * Packs command frames for a keypad device and unpacks its replies, with subclasses setting only
 * cla, ins, p1, p2, sendData and le in their constructors. onSend writes the header, then optional
 * length-prefixed data, then an optional le field. onReceive checks the reply length against le,
 * splits off the trailing status word, and either returns the body or throws. parseInfo separately
 * decodes tagged text fields from a reply body.
 */
package com.welbera.keypos;

import com.welbera.api.util.LogUtil;
import com.welbera.api.util.Util;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.InvalidFrameException;
import com.welbera.keypos.exception.MyCommandException;

import java.io.UnsupportedEncodingException;

/**
 * Description 负责命令数据组包，返回数据解包
 */
public class Command {
	protected static final LogUtil mLog = new LogUtil(Command.class.getSimpleName(), true);
	protected byte cla;
	protected byte ins;
	protected byte p1;
	protected byte p2;
	protected byte[] sendData;
	/**
	 * A negative value leaves the le bytes out of onSend, and any value of zero or less lets
	 * validateFrame accept a reply of any length of at least two bytes.
	 */
	protected int le;

	/**
	 * 命令数据组包
	 * @return	组包后的数据
	 */
	public byte[] onSend() {
		// The frame is four header bytes, plus two length bytes and the data when present, plus
		// two bytes for le; for example, three data bytes with le 0 give 4 + 5 + 2 = 11.
		int len = 4;
		if (sendData != null) {
			len += sendData.length + 2;
		}
		if (le >= 0) {
			len += 2;
		}
		
		byte[] data = new byte[len];
		data[0] = cla;
		data[1] = ins;
		data[2] = p1;
		data[3] = p2;
		if (sendData != null) {
			data[4] = Util.getNumHigh(sendData.length);
			data[5] = Util.getNumLow(sendData.length);
			System.arraycopy(sendData, 0, data, 6, sendData.length);
		}
		if (le >= 0) {
			data[data.length-2] = Util.getNumHigh(le);
			data[data.length-1] = Util.getNumLow(le);
		}
		mLog.i("onSend frame " + Util.BytesToString(data));
		return data;
	}

	/** 无效数据帧 **/
	public final int FRAME_INVALID = -1;
	/**
	 * 应答数据解包
	 * @param data	应答数据
	 * @return		应答数据包体
	 * @throws MyCommandException
	 * @throws ContinueException
	 */
	public byte[] onReceive(byte[] data) throws MyCommandException, ContinueException {
		mLog.i("onReceive frame " + Util.BytesToString(data));
		if (!validateFrame(data))
			throw new InvalidFrameException();
		// The last two bytes form the status word, and the body is everything before them.
		int sta = Util.getInteger(data[data.length-2], (data[data.length-1]));
		// This check runs before the success check: a first status byte of 0x61 means more data,
		// so the body and the second status byte are carried out in a ContinueException.
		if (data[data.length-2] == 0x61) {
			byte[] ret = new byte[data.length -2];
			System.arraycopy(data, 0, ret, 0, ret.length);
			throw new ContinueException(ret, data[data.length-1]);
		}
		if (sta != STA_SUCCESS)
			throw new MyCommandException(sta);
		// A reply made only of the status word yields null, not an empty array.
		if (data.length - 2 == 0) {
			return null;
		} else {
			byte[] ret = new byte[data.length -2];
			System.arraycopy(data, 0, ret, 0, ret.length);
			return ret;			
		}
	}

	/** 成功 **/
	public final int STA_SUCCESS = 0x9000;/*成功*/
	/**
	 * 帧合理性
	 * @param data	应答数据帧
	 * @return		数据帧有效性
	 */
	private boolean validateFrame(byte[] data) {
		if (data.length < 2)
			return false;
		// The subclasses here all set le to 0, so for them only the two-byte minimum is checked.
		if (le <= 0) {
			return true;
		} else {
			if (data.length == le + 2)
				return true;
		}
		return false;
	}

	/**
	 * Reads records made of one tag byte, one unsigned length byte and that many value bytes. Tags
	 * 1, 3 and 4 fill slots 0, 1 and 2 as GB2312 text, and other tags are skipped, so a missing
	 * tag leaves its slot null.
	 */
	public  String[] parseInfo(byte[] receiveData){
		byte[] dateSource = receiveData;
		int templen = 0;
		byte[] replyData = null;
		String[] devInfo = new String[3];
		while(templen < receiveData.length){
			int remain = receiveData.length - templen;
			// Stops when fewer than two bytes remain or the stated length runs past the end; for
			// example, 4 bytes left with a length byte of 5 needs 7, so the loop ends.
			if (remain < 2 || remain < (dateSource[1] & 0xff) + 2) {
				mLog.i("parseInfo invalid length");
				break;
			}
			switch (dateSource[0]) {
			case 1:{
				int mlen = dateSource[1] & 0xff;
				mLog.i("parseInfo "+mlen);
				templen += mlen + 2; 
				mLog.i("parseInfo "+templen);
				mLog.i("parseInfo "+receiveData.length);
				replyData = new byte[mlen];
				System.arraycopy(dateSource, 2, replyData, 0, mlen);
				try {
					String info = new String(replyData,"GB2312");
					devInfo[0] = info;
					mLog.i("parseInfo "+info);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				// dateSource is the caller's own array, so this shift moves the next record to
				// indexes 0 and 1 in place, while templen alone tracks how much is left.
				System.arraycopy(dateSource, mlen + 2, dateSource, 0, receiveData.length - mlen - 2);
				mLog.i("parseInfo "+ Util.BytesToString(dateSource));
			}
			break;
			case 3:{
				int mlen = dateSource[1] & 0xff;
				mLog.i("parseInfo "+mlen);
				templen += mlen + 2; 
				mLog.i("parseInfo "+templen);
				replyData = new byte[mlen];
				System.arraycopy(dateSource, 2, replyData, 0, mlen);
				try {
					String info = new String(replyData,"GB2312");
					devInfo[1] = info;
					mLog.i("parseInfo "+info);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				System.arraycopy(dateSource, mlen + 2, dateSource, 0, receiveData.length - mlen - 2);
				mLog.i("parseInfo "+ Util.BytesToString(dateSource));
			}
			break;
			case 4:{
				int mlen = dateSource[1] & 0xff;
				mLog.i("parseInfo "+mlen);
				templen += mlen + 2;
				mLog.i("parseInfo "+templen);
				replyData = new byte[mlen];
				System.arraycopy(dateSource, 2, replyData, 0, mlen);
				try {
					String info = new String(replyData,"GB2312");
					devInfo[2] = info;
					mLog.i("parseInfo "+info);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				System.arraycopy(dateSource, mlen + 2, dateSource, 0, receiveData.length - mlen - 2);
				mLog.i("parseInfo "+ Util.BytesToString(dateSource));
			}
			break;
			default:{
				int mlen = dateSource[1] & 0xff;
				mLog.i("parseInfo "+mlen);
				templen += mlen + 2;
				mLog.i("parseInfo "+templen);
				System.arraycopy(dateSource, mlen + 2, dateSource, 0, receiveData.length - mlen - 2);
				mLog.i("parseInfo "+ Util.BytesToString(receiveData));
				mLog.i("parseInfo "+ Util.BytesToString(dateSource));
			}
			break;
			}
		}
		return devInfo;
	}
}
