/*
 * Holds EMV terminal settings and serialises the ones marked as set into one concatenated
 * tag-length-value byte string. Each setting has two setters: one stores its value in a fixed-size
 * field, and one stores a flag byte. SetTerminalParam emits an element only when that flag is
 * exactly 0x01, so callers must set both the value and the flag. Elements always come out in the
 * fixed order of the checks in SetTerminalParam, not in the order the setters were called, and
 * TlvEncode builds each element.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;

import java.util.Arrays;

public class EmvTerminalParam {

	private byte TermType;
	/**
	 * Each array is sized to match the length byte SetTerminalParam writes for its tag: for
	 * example, TermCap always yields three value bytes even if fewer were supplied.
	 */
	private byte[] TermCap = new byte[3];
	private byte[] AdditionalTermCap = new byte[5];
	private byte[] TermCountryCode = new byte[2];
	private byte[] TransCurrencyCode = new byte[2];
	private byte TransCurrencyExp;
	private byte[] IFDSerialNum = new byte[8];
	private byte[] MerchantName = new byte[51];
	private byte[] TransSeqCounter = new byte[3];
	private byte bForceOnline;
	private byte[] RiskManagementData = new byte[8];
	private byte RiskManagementDataLen;

	private byte AccountType;
	private byte[] MerchantCategoryCode = new byte[2];
	private byte[] MerchantID = new byte[15];

	/**
	 * These flags default to zero, so nothing is encoded until a flag is set to 0x01; any other
	 * value, such as 0x02, also leaves the element out.
	 */
	private byte IsSetTermType;
	private byte IsSetTermCap;
	private byte IsSetAdditionalTermCap;
	private byte IsSetTermCountryCode;
	private byte IsSetTransCurrencyCode;
	private byte IsSetTransCurrencyExp;
	private byte IsSetIFDSerialNum;
	private byte IsSetMerchantName;
	private byte IsSetTransSeqCounter;
	private byte IsSetForceOnline;
	private byte IsSetRiskManagementData;
	private byte IsSetAccountType;
	private byte IsSetMerchantCategoryCode;
	private byte IsSetMerchantID;

	public void setIsSetTermType(byte isSetTermType) {
		IsSetTermType = isSetTermType;
	}

	public void setTermType(byte termType) {
		TermType = termType;
	}

	public void setIsSetTermCap(byte isSetTermCap) {
		IsSetTermCap = isSetTermCap;
	}

	/**
	 * The array setters copy the source into the start of the field. A longer source makes
	 * System.arraycopy throw IndexOutOfBoundsException, and a null source throws
	 * NullPointerException. With a shorter source, the remaining bytes keep their earlier
	 * contents, which are zeros at first.
	 */
	public void setTermCap(byte[] termCap) {
		System.arraycopy(termCap, 0, TermCap, 0, termCap.length);
	}

	public void setIsSetAdditionalTermCap(byte isSetAdditionalTermCap) {
		IsSetAdditionalTermCap = isSetAdditionalTermCap;
	}

	public void setAdditionalTermCap(byte[] additionalTermCap) {
		System.arraycopy(additionalTermCap, 0, AdditionalTermCap, 0,
				additionalTermCap.length);
	}

	public void setIsSetTermCountryCode(byte isSetTermCountryCode) {
		IsSetTermCountryCode = isSetTermCountryCode;
	}

	public void setTermCountryCode(byte[] termCountryCode) {
		System.arraycopy(termCountryCode, 0, TermCountryCode, 0,
				termCountryCode.length);
	}

	public void setIsSetTransCurrencyCode(byte isSetTransCurrencyCode) {
		IsSetTransCurrencyCode = isSetTransCurrencyCode;
	}

	public void setTransCurrencyCode(byte[] transCurrencyCode) {
		System.arraycopy(transCurrencyCode, 0, TransCurrencyCode, 0,
				transCurrencyCode.length);
	}

	public void setIsSetTransCurrencyExp(byte isSetTransCurrencyExp) {
		IsSetTransCurrencyExp = isSetTransCurrencyExp;
	}

	public void setTransCurrencyExp(byte transCurrencyExp) {
		TransCurrencyExp = transCurrencyExp;
	}

	public void setIsSetIFDSerialNum(byte isSetIFDSerialNum) {
		IsSetIFDSerialNum = isSetIFDSerialNum;
	}

	public void setIFDSerialNum(byte[] iFDSerialNum) {
		System.arraycopy(iFDSerialNum, 0, IFDSerialNum, 0, iFDSerialNum.length);
	}

	public void setIsSetMerchantName(byte isSetMerchantName) {
		IsSetMerchantName = isSetMerchantName;
	}

	public void setMerchantName(byte[] merchantName) {
		System.arraycopy(merchantName, 0, MerchantName, 0, merchantName.length);
	}

	public void setIsSetTransSeqCounter(byte isSetTransSeqCounter) {
		IsSetTransSeqCounter = isSetTransSeqCounter;
	}

	public void setTransSeqCounter(byte[] transSeqCounter) {
		System.arraycopy(transSeqCounter, 0, TransSeqCounter, 0,
				transSeqCounter.length);
	}

	public void setIsSetbForceOnline(byte isSetForceOnline) {
		IsSetForceOnline = isSetForceOnline;
	}

	public void setbForceOnline(byte bForceOnline) {
		this.bForceOnline = bForceOnline;
	}

	public void setIsSetRiskManagementData(byte isSetRiskManagementData) {
		IsSetRiskManagementData = isSetRiskManagementData;
	}

	public void setRiskManagementDataLen(byte riskManagementDataLen) {
		RiskManagementDataLen = riskManagementDataLen;
	}

	public void setRiskManagementData(byte[] riskManagementData) {
		System.arraycopy(riskManagementData, 0, RiskManagementData, 0,
				riskManagementData.length);
	}

	public void setIsSetAccountType(byte isSetAccountType) {
		IsSetAccountType = isSetAccountType;
	}

	public void setAccountType(byte accountType) {
		AccountType = accountType;
	}

	public void setIsSetMerchantCategoryCode(byte isSetMerchantCategoryCode) {
		IsSetMerchantCategoryCode = isSetMerchantCategoryCode;
	}

	public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
		System.arraycopy(merchantCategoryCode, 0, MerchantCategoryCode, 0,
				merchantCategoryCode.length);
	}

	public void setIsSetMerchantID(byte isSetMerchantID) {
		IsSetMerchantID = isSetMerchantID;
	}

	public void setMerchantID(byte[] merchantID) {
		System.arraycopy(merchantID, 0, MerchantID, 0, merchantID.length);
	}

	/**
	 * Starts from null and appends one element per flagged field, so it returns null when no flag
	 * equals 0x01.
	 */
	public byte[] SetTerminalParam() {
		byte[] retByte = null;
		if (IsSetTermType == 0x01) {
			retByte = TlvEncode(Util.StringToBytes("9f35"), (byte) 0x01,
					new byte[] { TermType });
		}
		if (IsSetTermCap == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f33"), (byte) 0x03, TermCap));
		}
		if (IsSetAdditionalTermCap == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f40"), (byte) 0x05, AdditionalTermCap));
		}
		if (IsSetTermCountryCode == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f1a"), (byte) 0x02, TermCountryCode));
		}
		if (IsSetTransCurrencyCode == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("5f2a"), (byte) 0x02, TransCurrencyCode));
		}
		if (IsSetTransCurrencyExp == 0x01) {
			retByte = Util.concat(retByte, TlvEncode(Util.StringToBytes("5f36"),
					(byte) 0x01, new byte[] { TransCurrencyExp }));
		}
		if (IsSetIFDSerialNum == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f1e"), (byte) 0x08, IFDSerialNum));
		}
		if (IsSetMerchantName == 0x01) {
			// The length byte is the full buffer size, 51 (0x33), so all 51 stored bytes are sent,
			// including unused trailing bytes.
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f4e"), (byte) MerchantName.length, MerchantName));
		}
		if (IsSetTransSeqCounter == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f41"), (byte) 0x03, TransSeqCounter));
		}
		if (IsSetForceOnline == 0x01) {
			retByte = Util.concat(retByte, TlvEncode(Util.StringToBytes("01"),
					(byte) 0x01, new byte[] { bForceOnline }));
		}
		// The length byte comes from RiskManagementDataLen, and that many stored bytes follow it.
		if (IsSetRiskManagementData == 0x01) {
			// With RiskManagementDataLen 4, the first four stored bytes are emitted after the
			// length byte 0x04. Arrays.copyOf pads with zeros for lengths above 8, and a byte of
			// 0x80 or more is negative, which makes it throw NegativeArraySizeException.
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f1d"), RiskManagementDataLen,
							Arrays.copyOf(RiskManagementData, RiskManagementDataLen)));
		}
		if (IsSetAccountType == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("5f57"), (byte) 0x01,
							 new byte[] { AccountType }));
		}
		if (IsSetMerchantCategoryCode == 0x01) {
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f15"), (byte) 0x02, MerchantCategoryCode));
		}
		if (IsSetMerchantID == 0x01) {
			// 0x0f is 15, the size of the MerchantID buffer.
			retByte = Util.concat(retByte,
					TlvEncode(Util.StringToBytes("9f16"), (byte) 0x0f, MerchantID));
		}
		return retByte;
	}

	/**
	 * Produces the tag bytes, then the single length byte, then the data. The length byte is taken
	 * as given and is not checked against data.length.
	 */
	public byte[] TlvEncode(byte[] tag, byte len, byte data[]) {
		byte[] setDat = Util.concat(
				Util.concat(tag, new byte[] { len }), data);
		return setDat;
	}
}
