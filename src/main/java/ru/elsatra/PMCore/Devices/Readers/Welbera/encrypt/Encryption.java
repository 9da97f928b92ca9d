/*
 * Wraps MD5, DES, triple-DES and Base64 helpers behind methods that check their inputs and return
 * null on any failure, recording an error code and message in instance fields. Callers read these
 * through getErrCode and getErrMsg right after a null result. Successful calls never reset the
 * fields, so they keep describing the last failure. Because the error state lives in the instance,
 * concurrent calls on one object overwrite each other's codes.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

import com.welbera.api.util.Util;

public class Encryption {
    public Encryption() {
        errMsg = "";
    }

    /**
     * Delegates to MD5. A null input returns null without setting any error fields.
     */
    public byte[] MD5(byte data[]) {
        MD5 md5 = new MD5();
        return md5.encrypt(data);
    }

    /**
     * Single DES on exactly one 8-byte block with an 8-byte key. The checks run in order (data
     * null, key null, data length, key length), so only the first failing one is recorded. A null
     * result from DES gets code 62021 and a thrown exception gets 62020 with its message.
     */
    public byte[] desEncrypt(byte data[], byte key[]) {
        if(data == null) {
            errCode = 62016;
            errMsg = "data null";
            return null;
        }
        if(key == null) {
            errCode = 62017;
            errMsg = "key null";
            return null;
        }
        if(data.length != 8) {
            errCode = 62018;
            errMsg = "data length error";
            return null;
        }
        if(key.length != 8) {
            errCode = 62019;
            errMsg = "key length error";
            return null;
        }
        try {
            byte retData[] = DES.encrypt(data, key);
            if(retData == null) {
                errCode = 62021;
                errMsg = "parameter error";
                return null;
            }
            // If DES.encrypt returns more than 8 bytes, only the first 8 are kept, so the output
            // is always one block.
            if(retData.length > 8)
                return Util.subbytes(retData, 0, 8);
            else
                return retData;
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 62020;
            errMsg = e.getMessage();
        }
        return null;
    }

    /**
     * Mirrors desEncrypt through DES.decrypt, with the same checks, codes and truncation to 8
     * bytes.
     */
    public byte[] desDecrypt(byte data[], byte key[]) {
        if(data == null) {
            errCode = 62016;
            errMsg = "data null";
            return null;
        }
        if(key == null) {
            errCode = 62017;
            errMsg = "key null";
            return null;
        }
        if(data.length != 8) {
            errCode = 62018;
            errMsg = "data length error";
            return null;
        }
        if(key.length != 8) {
            errCode = 62019;
            errMsg = "key length error";
            return null;
        }
        try {
            byte retData[] = DES.decrypt(data, key);
            if(retData == null) {
                errCode = 62021;
                errMsg = "parameter error";
                return null;
            }
            if(retData.length > 8)
                return Util.subbytes(retData, 0, 8);
            else
                return retData;
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 62020;
            errMsg = e.getMessage();
        }
        return null;
    }

    /**
     * Triple DES on 8, 16 or 24 bytes of data with a 16-byte key. ThreeDes takes the key first and
     * the data second.
     */
    public byte[] threeDesEncrypt(byte data[], byte key[]) {
        if(data == null) {
            errCode = 62016;
            errMsg = "data null";
            return null;
        }
        if(key == null) {
            errCode = 62017;
            errMsg = "key null";
            return null;
        }
        if(data.length != 8 && data.length != 16 && data.length != 24) {
            errCode = 62018;
            errMsg = "data length error";
            return null;
        }
        if(key.length != 16) {
            errCode = 62019;
            errMsg = "key length error";
            return null;
        }
        try {
            ThreeDes threeDes = new ThreeDes();
            byte retData[] = threeDes.encrypt(key, data);
            if(retData == null) {
                errCode = 62021;
                errMsg = "parameter error";
                return null;
            }
            // Trims the output to the input length. For example, 16 bytes in and 24 bytes out
            // returns the first 16.
            if(retData.length > data.length)
                return Util.subbytes(retData, 0, data.length);
            else
                return retData;
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 62020;
            errMsg = e.getMessage();
        }
        return null;
    }

    /**
     * Mirrors threeDesEncrypt through ThreeDes.decrypt, with the same length rules and trimming.
     */
    public byte[] threeDesDecrypt(byte data[], byte key[]) {
        if(data == null) {
            errCode = 62016;
            errMsg = "data null";
            return null;
        }
        if(key == null) {
            errCode = 62017;
            errMsg = "key null";
            return null;
        }
        if(data.length != 8 && data.length != 16 && data.length != 24) {
            errCode = 62018;
            errMsg = "data length error";
            return null;
        }
        if(key.length != 16) {
            errCode = 62019;
            errMsg = "key length error";
            return null;
        }
        try {
            ThreeDes threeDes = new ThreeDes();
            byte retData[] = threeDes.decrypt(key, data);
            if(retData == null) {
                errCode = 62021;
                errMsg = "parameter error";
                return null;
            }
            if(retData.length > data.length)
                return Util.subbytes(retData, 0, data.length);
            else
                return retData;
        } catch (Exception e) {
            e.printStackTrace();
            errCode = 62020;
            errMsg = e.getMessage();
        }
        return null;
    }

    /**
     * Only a null result from BASE64 is treated as an error, with code 62021. This method adds no
     * null-input check of its own.
     */
    public byte[] base64Encode(byte data[]) {
        byte retData[] = BASE64.base64Encode(data);
        if(retData == null) {
            errCode = 62021;
            errMsg = "parameter error";
            return null;
        } else {
            return retData;
        }
    }

    public byte[] base64Decode(byte data[]) {
        byte retData[] = BASE64.base64Decode(data);
        if(retData == null) {
            errCode = 62021;
            errMsg = "parameter error";
            return null;
        } else {
            return retData;
        }
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Code of the most recent failure. It is 0 until the first failure and not cleared afterwards.
     */
    private int errCode;
    private String errMsg;
}
