/*
 * Sends an APDU whose header bytes, expected length and data the caller sets, and returns a copy
 * of the response frame; a response whose next-to-last byte is 0x61 is thrown as a
 * ContinueException carrying the frame and its last byte.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.InvalidFrameException;
import com.welbera.keypos.exception.MyCommandException;

import ru.elsatra.PMCore.Logger;

public class CustomAPDU extends Command {

	public CustomAPDU() {
		cla = 0x00;
		ins = 0x00;
		p1 = 0x00;
		p2 = 0x00;
		this.le = 0;
		sendData = null;
	}

	public void setCla(byte cla) {
		this.cla = cla;
	}

	public void setIns(byte ins) {
		this.ins = ins;
	}

	public void setP1(byte p1) {
		this.p1 = p1;
	}

	public void setP2(byte p2) {
		this.p2 = p2;
	}

	public void setLe(int le) {
		this.le = le;
	}

	public void setData(byte[] data) {
		this.sendData = data;
	}

	@Override
	public byte[] onReceive(byte[] recvData) throws MyCommandException, ContinueException {
		Logger.Companion.i("onReceive frame ", Util.BytesToString(recvData));
		if (!validateFrame(recvData)) {
			throw new InvalidFrameException();
		} else {
			// 97 is 0x61, the ISO 7816 status byte saying more response data is available, with
			// the last byte giving how much.
			if (recvData[(recvData.length - 2)] == 97) {
				byte[] receiveData = new byte[recvData.length];
				System.arraycopy(recvData, 0, receiveData, 0, receiveData.length);
				throw new ContinueException(receiveData, recvData[(recvData.length - 1)]);
			} else {
				byte[] receiveData = new byte[recvData.length];
				System.arraycopy(recvData, 0, receiveData, 0, receiveData.length);
				return receiveData;
			}
		}

	}

	/**
	 * With le at zero or below any length passes; otherwise the frame must be exactly le data
	 * bytes plus two status bytes, so le 16 needs 18 bytes.
	 */
	private boolean validateFrame(byte[] recvData) {

		if (this.le <= 0) {
			return true;
		} else if (recvData.length != this.le+2) {

			return false;
		} else {
			return true;
		}
	}

}
