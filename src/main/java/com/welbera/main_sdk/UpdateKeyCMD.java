/*
 * Builds a command with class 0x80 and instruction 0x15, with srckeyid in p2. The data starts with
 * destkeyid and keylen, followed by the key bytes; keylen is not checked against key.length.
 */
package com.welbera.main_sdk;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;

public class UpdateKeyCMD extends Command {


    public UpdateKeyCMD(byte srckeyid, byte destkeyid, byte[] key, byte keylen, byte[] verkeyid) {
        cla = (byte) 0x80;
        ins = (byte) 0x15;
        p1 = 0x00;
        p2 = srckeyid;
        byte[] typelen;
        byte[] senddata;

        typelen = new byte[] { destkeyid, keylen };
        // verkeyid is appended only when destkeyid equals 1 and verkeyid is non-null. Otherwise
        // the data ends after the key, even when verkeyid is supplied.
        if(destkeyid == 1 && verkeyid != null)
        {
        	senddata = Util.concat(typelen, key);
            sendData = Util.concat(senddata, verkeyid);
        }
        else
        {
        	sendData = Util.concat(typelen, key);
        }
        le = 0;
    }
}
