/*
 * Holds one public key's fields as hex strings plus a one-byte index and packs them into byte
 * arrays for adding or deleting that key. The add builders check lengths, stopping at the first
 * failure with null and a message in errorMessage. They then write fields sequentially with a
 * running index i and finally compare i to the buffer size. toAddAPublicKeyData and
 * toAddAPublicKeyDataNew produce the same bytes because expire is never assigned, and
 * toDeleteAPublicKeyData sends only the RID and index.
 */
package com.welbera.pojo;

import com.welbera.api.util.Util;

public class PublicKey {
	/**
	 * Must be exactly 10 hex characters, 5 bytes, in every builder.
	 */
	private String rid = "";
	
	private byte publicKeyIndex = 0;
	
	private String publicKeyModulus = "";

	private String publicKeyExponent = "";
	
	private String hash = "";
	
	/**
	 * No code in this class assigns it, so it stays empty and adds zero bytes wherever it is
	 * copied.
	 */
	private String expire = "";
	
	/**
	 * Set only on a null return and not cleared by a later success.
	 */
	private String errorMessage = "";

	public PublicKey() {
		super();
	}

	public void setRID(String rid) {
		this.rid = rid;
	}
	
	public void setPublicKeyIndex(byte publicKeyIndex) {
		this.publicKeyIndex = publicKeyIndex;
	}

	public void setPublicKeyModulus(String publicKeyModulus) {
		this.publicKeyModulus = publicKeyModulus;
	}

	public void setPublicKeyExponent(String publicKeyExponent) {
		this.publicKeyExponent = publicKeyExponent;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Layout: 5-byte RID, index, a 2-byte length of everything after it, two fixed 0x01 bytes,
	 * modulus length byte and modulus, exponent length byte and exponent, then the 20-byte hash.
	 */
	public byte[] toAddAPublicKeyData() {
		// The 7 counts the index, the 2 length bytes, the two 0x01 bytes and the two length
		// prefixes. For example, a 256-character modulus, exponent "03" and a 40-character hash
		// give 5 + 7 + 128 + 1 + 20 = 161.
		int dataLength = (rid.length() / 2) + 7 + (publicKeyModulus.length() / 2) +
				(publicKeyExponent.length() / 2) + (hash.length() / 2);
		byte[] data = new byte[dataLength];
		int i = 0;

		if (rid.length() != 10) {
			errorMessage = "rid length should be 10";
			return null;
		}
		
		if ((publicKeyModulus.length() == 0) || (publicKeyModulus.length() % 2 == 1)) {
			errorMessage = "publicKeyModulus length error";
			return null;
		}
		
		if ((publicKeyExponent.length() == 0) || (publicKeyExponent.length() % 2 == 1)) {
			errorMessage = "publicKeyExponent length error";
			return null;
		}

		if (hash.length() != 40) {
			errorMessage = "hash length should be 40";
			return null;
		}

		System.arraycopy(Util.StringToBytes(rid), 0, data, i, rid.length() / 2);
		i += (rid.length() / 2);

		data[i ++] = publicKeyIndex;

        // dataLength - 8 leaves out the 5 RID bytes, the index and the length field itself: 161 -
        // 8 = 153, written as two bytes via Util.getNumHigh then Util.getNumLow.
        data[i ++] = Util.getNumHigh(dataLength - 8);
        data[i ++] = Util.getNumLow(dataLength - 8);

        data[i ++] = 0x01;
        data[i ++] = 0x01;
       
		data[i ++] = Util.getNumLow(publicKeyModulus.length() / 2);
		System.arraycopy(Util.StringToBytes(publicKeyModulus), 0, data, i, publicKeyModulus.length() / 2);
		i += (publicKeyModulus.length() / 2);
		data[i ++] = Util.getNumLow(publicKeyExponent.length() / 2);
		System.arraycopy(Util.StringToBytes(publicKeyExponent), 0, data, i, publicKeyExponent.length() / 2);
		i += (publicKeyExponent.length() / 2);
		// expire is always empty, so this copies nothing and the result matches
		// toAddAPublicKeyDataNew.
		System.arraycopy(Util.StringToBytes(expire), 0, data, i, expire.length() / 2);
		i += (expire.length() / 2);
		System.arraycopy(Util.StringToBytes(hash), 0, data, i, hash.length() / 2);
		i += (hash.length() / 2);

		// Guard that the fields written fill the buffer exactly; otherwise null with "data length
		// error".
		if (i != dataLength) {
			errorMessage = "data length error";
			return null;
		}

		return data;
	}

    /**
     * Same checks, length field and layout as toAddAPublicKeyData, without the expire copy.
     */
    public byte[] toAddAPublicKeyDataNew() {
        int dataLength = (rid.length() / 2) + 7 + (publicKeyModulus.length() / 2) +
                (publicKeyExponent.length() / 2) + (hash.length() / 2);
        byte[] data = new byte[dataLength];
        int i = 0;

        if (rid.length() != 10) {
            errorMessage = "rid length should be 10";
            return null;
        }

        if ((publicKeyModulus.length() == 0) || (publicKeyModulus.length() % 2 == 1)) {
            errorMessage = "publicKeyModulus length error";
            return null;
        }

        if ((publicKeyExponent.length() == 0) || (publicKeyExponent.length() % 2 == 1)) {
            errorMessage = "publicKeyExponent length error";
            return null;
        }

        if (hash.length() != 40) {
            errorMessage = "hash length should be 40";
            return null;
        }

        System.arraycopy(Util.StringToBytes(rid), 0, data, i, rid.length() / 2);
        i += (rid.length() / 2);

        data[i ++] = publicKeyIndex;

        data[i ++] = Util.getNumHigh(dataLength - 8);
        data[i ++] = Util.getNumLow(dataLength - 8);

        data[i ++] = 0x01;
        data[i ++] = 0x01;

        data[i ++] = Util.getNumLow(publicKeyModulus.length() / 2);
        System.arraycopy(Util.StringToBytes(publicKeyModulus), 0, data, i, publicKeyModulus.length() / 2);
        i += (publicKeyModulus.length() / 2);
        data[i ++] = Util.getNumLow(publicKeyExponent.length() / 2);
        System.arraycopy(Util.StringToBytes(publicKeyExponent), 0, data, i, publicKeyExponent.length() / 2);
        i += (publicKeyExponent.length() / 2);
        System.arraycopy(Util.StringToBytes(hash), 0, data, i, hash.length() / 2);
        i += (hash.length() / 2);

        if (i != dataLength) {
            errorMessage = "data length error";
            return null;
        }

        return data;
    }
	
	/**
	 * Fixed 6 bytes: the 5 RID bytes followed by the key index; only rid is checked.
	 */
	public byte[] toDeleteAPublicKeyData() {
		int dataLength = 5 + 1;
		byte[] data = new byte[dataLength];
		int i = 0;

		if (rid.length() != 10) {
			errorMessage = "rid length should be 10";
			return null;
		}

		System.arraycopy(Util.StringToBytes(rid), 0, data, i, rid.length() / 2);

		i += (rid.length() / 2);
		data[i ++] = publicKeyIndex;

		return data;
	}
	
	/**
	 * Read after a builder returns null to see which check failed.
	 */
	public String getErrorMessage() {		
        return errorMessage;
    }
	
}
