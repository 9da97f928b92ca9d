/*
 * Holds one application's terminal parameters as hex strings and packs them into byte arrays for
 * adding or deleting that application. The setters do no checking and can be called in any order
 * before a builder. Each builder first checks hex lengths, stopping at the first failing check
 * with a null return and a message in errorMessage. It then writes the fields in a fixed order,
 * with a running index i tracking the write position. toAddAnAIDData and toAddAnAIDDataOld share
 * the leading fields but differ after the DDOL, and toDeleteAnAIDData sends only the
 * length-prefixed AID.
 */
package com.welbera.pojo;

import com.welbera.api.util.Util;

public class AID {
	/**
	 * Hex text, two characters per byte; every builder rejects it when empty or of odd length.
	 */
	private String aid = "";
	
	private byte selFlag = 0;
	
	private String defaultDDOL = "";
	
	/**
	 * Private with no setter and never reassigned, so every toAddAnAIDData result carries this
	 * same 3-byte TDOL behind its length prefix.
	 */
	private String defaultTDOL = "9f3704";

	private byte terminalType = 0;
	
	private String terminalCapability = "";
	
	private String additionalTerminalCapability = "";
	
	private String terminalAIDVersion = "";

	private String terminalFloorLimit = "11223344";

	private String threshold = "";
	
	private String targetPer = "";
	
	private String maxTargetPer = "";
	
	private String TACDENIAL = "";
	
	private String TACONLINE = "";
	
	private String TACDEF = "";
	
	/**
	 * Set by a builder only when it returns null; nothing clears it, so after a successful call it
	 * can still hold an earlier failure.
	 */
	private String errorMessage = "";    

	public AID() {
		super();
	}

	public void setAID(String aid) {
		this.aid = aid;
	}
	
	public void setSelFlag(byte selFlag) {
		this.selFlag = selFlag;
	}
	
	public void setDefaultDDOL(String defaultDDOL) {
		this.defaultDDOL = defaultDDOL;
	}
	
	public void setTerminalType(byte terminalType) {
		this.terminalType = terminalType;
	}
	
	public void setTerminalCapability(String terminalCapability) {
		this.terminalCapability = terminalCapability;
	}
	
	public void setAdditionalTerminalCapability(String additionalTerminalCapability) {
		this.additionalTerminalCapability = additionalTerminalCapability;
	}
	
	public void setTerminalAIDVersion(String terminalAIDVersion) {
		this.terminalAIDVersion = terminalAIDVersion;
	}
	
	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}
	
	public void setTargetPer(String targetPer) {
		this.targetPer = targetPer;
	}
	
	public void setMaxTargetPer(String maxTargetPer) {
		this.maxTargetPer = maxTargetPer;
	}
	
	public void setTACDENIAL(String TACDENIAL) {
		this.TACDENIAL = TACDENIAL;
	}
	
	public void setTACONLINE(String TACONLINE) {
		this.TACONLINE = TACONLINE;
	}
	
	public void setTACDEF(String TACDEF) {
		this.TACDEF = TACDEF;
	}
	
	/**
	 * Builds the add payload in this order: AID length byte and AID, selection flag, DDOL length
	 * byte and DDOL, TDOL length byte and TDOL, then the 2-byte version. After those come the
	 * 4-byte threshold, the one-byte target and maximum target percentages, and finally the three
	 * 5-byte TACs.
	 */
	public byte[] toAddAnAIDData() {
		// Computed before any check, so an odd length is truncated here, but the checks below
		// return null before the array is written.
		int dataLength = (aid.length() / 2) + 46 + (defaultDDOL.length() / 2);
		byte[] data = new byte[dataLength];
		int i = 0;

		// Checks run in order and the first failure wins; terminalType and both capability fields
		// are not checked because this layout does not write them.
		if ((aid.length() == 0) || (aid.length() % 2 == 1)) {
			errorMessage = "aid length error";
			return null;
		}

		if ((defaultDDOL.length() == 0) || (defaultDDOL.length() % 2 == 1)) {
			errorMessage = "default DDOL length error";
			return null;
		}

		if (terminalAIDVersion.length() != 4) {
			errorMessage = "terminal AID version length should be 4";
			return null;
		}

		// 22 hex characters decode to 11 bytes, which the conversion below reads as decimal digit
		// text.
		if (threshold.length() != 22) {
			errorMessage = "biased random selection threshold value length should be 22";
			return null;
		}

		if (targetPer.length() != 6) {
			errorMessage = "target percentage length should be 6";
			return null;
		}

		if (maxTargetPer.length() != 6) {
			errorMessage = "maximum target percentage length should be 6";
			return null;
		}

		if (TACDENIAL.length() != 10) {
			errorMessage = "terminal TAC-DENIAL length should be 10";
			return null;
		}

		if (TACONLINE.length() != 10) {
			errorMessage = "terminal TAC-ONLINE legnth should be 10";
			return null;
		}

		if (TACDEF.length() != 10) {
			errorMessage = "terminal TAC-DEFAULT length should be 10";
			return null;
		}

		// Each copy is followed by advancing i by the same byte count, so every field lands
		// directly after the previous one.
		data[i ++] = Util.getNumLow(aid.length() / 2);
		System.arraycopy(Util.StringToBytes(aid), 0, data, i, aid.length() / 2);
		i += (aid.length() / 2);
		data[i ++] = selFlag;     

		data[i ++] = Util.getNumLow(defaultDDOL.length() / 2);
		System.arraycopy(Util.StringToBytes(defaultDDOL), 0, data, i, defaultDDOL.length() / 2);
		i += (defaultDDOL.length() / 2);
		
		// defaultTDOL is always 6 hex characters, so this writes a prefix counting 3 bytes
		// followed by those 3 bytes.
		data[i ++] = Util.getNumLow(defaultTDOL.length() / 2);
		System.arraycopy(Util.StringToBytes(defaultTDOL), 0, data, i, defaultTDOL.length() / 2);
		i += (defaultTDOL.length() / 2);
		System.arraycopy(Util.StringToBytes(terminalAIDVersion), 0, data, i, terminalAIDVersion.length() / 2);
		i += (terminalAIDVersion.length() / 2);
		
		// threshold and percentages hold hex-encoded decimal digits; they are sent as binary values
		byte[] bThreshold;
		try {
			String sThreshold = new String(Util.StringToBytes(threshold));
			// Integer.parseInt throws for non-digit text or a value above 2147483647; the catch
			// turns that into a null return with "threshold convert error".
			int iThreshold = Integer.parseInt(sThreshold);
			// %08X of an int always gives 8 hex digits, so 4 bytes: text "00000000500" parses to
			// 500, becomes "000001F4" and is written as 00 00 01 F4.
			sThreshold = String.format("%08X", iThreshold);
			bThreshold = Util.StringToBytes(sThreshold);
		} catch (Exception e) {
			errorMessage = "threshold convert error";
			return null;
		}
		System.arraycopy(bThreshold, 0, data, i, bThreshold.length);
		// i advances by the converted array's length rather than by a fixed count.
		i += bThreshold.length;

		byte[] bTargetPer;
		try {
			String sTargetPer = new String(Util.StringToBytes(targetPer));
			int iTargetPer = Integer.parseInt(sTargetPer);
			// 6 hex characters decode to 3 digit characters; for example "050" parses to 50, which
			// formats as "32" and is written as the single byte 0x32. Values above 255 format to
			// more than two hex digits.
			sTargetPer = String.format("%02X", iTargetPer);
			bTargetPer = Util.StringToBytes(sTargetPer);
		} catch (Exception e) {
			errorMessage = "targetPer convert error";
			return null;
		}
		System.arraycopy(bTargetPer, 0, data, i, bTargetPer.length);
		i += bTargetPer.length;

		byte[] bMaxTargetPer;
		try {
			// Converted exactly like targetPer, with its own error message on failure.
			String sMaxTargetPer = new String(Util.StringToBytes(maxTargetPer));
			int iMaxTargetPer = Integer.parseInt(sMaxTargetPer);
			sMaxTargetPer = String.format("%02X", iMaxTargetPer);
			bMaxTargetPer = Util.StringToBytes(sMaxTargetPer);
		} catch (Exception e) {
			errorMessage = "maxTargetPer convert error";
			return null;
		}
		System.arraycopy(bMaxTargetPer, 0, data, i, bMaxTargetPer.length);
		i += bMaxTargetPer.length;

		// The three TACs are copied as raw bytes, 5 each, in the order denial, online, default.
		System.arraycopy(Util.StringToBytes(TACDENIAL), 0, data, i, TACDENIAL.length() / 2);
		i += (TACDENIAL.length() / 2);
		System.arraycopy(Util.StringToBytes(TACONLINE), 0, data, i, TACONLINE.length() / 2);
		i += (TACONLINE.length() / 2);
		System.arraycopy(Util.StringToBytes(TACDEF), 0, data, i, TACDEF.length() / 2);
		i += (TACDEF.length() / 2);

		return data;
	}

	/**
	 * Builds the alternative add payload: after the DDOL it writes terminalType, the 3-byte
	 * capability, the 5-byte additional capability and the 2-byte version. It then copies
	 * threshold and both percentages as raw 11, 3 and 3 bytes with no numeric conversion, and ends
	 * with the TACs. Its fixed fields total exactly 46 bytes, so a 14-character AID and a
	 * 6-character DDOL give a buffer of 7 + 46 + 3 = 56 bytes.
	 */
	public byte[] toAddAnAIDDataOld() {
		int dataLength = (aid.length() / 2) + 46 + (defaultDDOL.length() / 2);
		byte[] data = new byte[dataLength];
		int i = 0;

		if ((aid.length() == 0) || (aid.length() % 2 == 1)) {
			errorMessage = "aid length error";
			return null;
		}

		if ((defaultDDOL.length() == 0) || (defaultDDOL.length() % 2 == 1)) {
			errorMessage = "default DDOL length error";
			return null;
		}

		// This layout writes both capability fields, so their lengths are checked here as well.
		if (terminalCapability.length() != 6) {
			errorMessage = "terminal capability length should be 6";
			return null;
		}

		if (additionalTerminalCapability.length() != 10) {
			errorMessage = "additional terminal capability length should be 10";
			return null;
		}

		if (terminalAIDVersion.length() != 4) {
			errorMessage = "terminal AID version length should be 4";
			return null;
		}

		if (threshold.length() != 22) {
			errorMessage = "biased random selection threshold value length should be 22";
			return null;
		}

		if (targetPer.length() != 6) {
			errorMessage = "target percentage length should be 6";
			return null;
		}

		if (maxTargetPer.length() != 6) {
			errorMessage = "maximum target percentage length should be 6";
			return null;
		}

		if (TACDENIAL.length() != 10) {
			errorMessage = "terminal TAC-DENIAL length should be 10";
			return null;
		}

		if (TACONLINE.length() != 10) {
			errorMessage = "terminal TAC-ONLINE legnth should be 10";
			return null;
		}

		if (TACDEF.length() != 10) {
			errorMessage = "terminal TAC-DEFAULT length should be 10";
			return null;
		}

		data[i ++] = Util.getNumLow(aid.length() / 2);
		System.arraycopy(Util.StringToBytes(aid), 0, data, i, aid.length() / 2);
		i += (aid.length() / 2);
		data[i ++] = selFlag;     

		data[i ++] = Util.getNumLow(defaultDDOL.length() / 2);
		System.arraycopy(Util.StringToBytes(defaultDDOL), 0, data, i, defaultDDOL.length() / 2);
		i += (defaultDDOL.length() / 2);
		
		data[i ++] = terminalType;
		System.arraycopy(Util.StringToBytes(terminalCapability), 0, data, i, terminalCapability.length()/2);
		i += (terminalCapability.length() / 2);
		System.arraycopy(Util.StringToBytes(additionalTerminalCapability), 0, data, i, additionalTerminalCapability.length() / 2);
		i += (additionalTerminalCapability.length() / 2);
		System.arraycopy(Util.StringToBytes(terminalAIDVersion), 0, data, i, terminalAIDVersion.length() / 2);
		i += (terminalAIDVersion.length() / 2);
		
		// The hex text's bytes go out unchanged, unlike the parsed and re-formatted values in
		// toAddAnAIDData.
		System.arraycopy(Util.StringToBytes(threshold), 0, data, i, threshold.length() / 2);
		i += (threshold.length() / 2);
		System.arraycopy(Util.StringToBytes(targetPer), 0, data, i, targetPer.length() / 2);
		i += (targetPer.length() / 2);
		System.arraycopy(Util.StringToBytes(maxTargetPer), 0, data, i, maxTargetPer.length() / 2);
		i += (maxTargetPer.length() / 2);

		System.arraycopy(Util.StringToBytes(TACDENIAL), 0, data, i, TACDENIAL.length() / 2);
		i += (TACDENIAL.length() / 2);
		System.arraycopy(Util.StringToBytes(TACONLINE), 0, data, i, TACONLINE.length() / 2);
		i += (TACONLINE.length() / 2);
		System.arraycopy(Util.StringToBytes(TACDEF), 0, data, i, TACDEF.length() / 2);
		i += (TACDEF.length() / 2);

		// Final guard comparing the bytes written with the buffer size; a mismatch returns null
		// instead of a partly filled array.
		if (i != dataLength) {
			errorMessage = "data length error";
			return null;
		}

		return data;
	}

	/**
	 * Builds the delete payload: a one-byte AID length prefix followed by the AID bytes, e.g. 1 +
	 * 7 = 8 bytes for a 14-character AID. Only aid is checked.
	 */
	public byte[] toDeleteAnAIDData() {
		int dataLength = 1 + (aid.length() / 2);
		byte[] data = new byte[dataLength];
		int i = 0;

		if ((aid.length() == 0) || (aid.length() % 2 == 1)) {
			errorMessage = "aid length error";
			return null;
		}
		
		data[i ++] = Util.getNumLow(aid.length() / 2);
		System.arraycopy(Util.StringToBytes(aid), 0, data, i, aid.length() / 2);
		i += (aid.length() / 2);

		if (i != dataLength) {
			errorMessage = "data length error";
			return null;
		}

		return data;
	}
	
	/**
	 * Meaningful after a builder returns null, to learn which check failed.
	 */
	public String getErrorMessage() {		
        return errorMessage;
    }
	
}
