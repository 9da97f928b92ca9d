/*
 * Builds payment-related keypad commands chosen by a command label plus a numeric sub-id, and
 * queues each through demoUtil.updateCmd. set_command stores the sub-id in a field, then initCmd
 * routes by exact label to one initSubCmd method that reads that field. The purchase and card-info
 * paths first write the shared TransData.encryptedMode flags before building DebitForPurchase, and
 * the third purchase stage relies on demoUtil already holding data from the earlier stages.
 * Unknown labels and unhandled sub-ids send nothing.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import android.widget.ListView;

import com.welbera.api.util.Util;
import com.welbera.api.util.Util.EncryptedMode;
import com.welbera.keypos.Apdu;
import com.welbera.keypos.DebitForPurchase;
import com.welbera.keypos.PowerOff;
import com.welbera.keypos.PowerOn;
import com.welbera.keypos.UpdateAppID;
import com.welbera.keypos.UpdateKey;
import com.welbera.main_sdk.GetPin;
import com.welbera.pojo.AID;
import com.welbera.pojo.PublicKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.Const;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.ThreeDes;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.TransData;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.demoUtil;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.PMEngine;

public class ChooseSubcommand {
	private ListView listView;
	/**
	 * Static, so the row chosen by one getData call is still held by later calls and by every
	 * other instance.
	 */
	private static String[] subcmd = null;
	
	private String cmdString = null;
	
	/**
	 * Stays -1 until set_command runs; -1 matches no case in any sub-command switch, so nothing
	 * would be sent.
	 */
	private int subCmdID = -1;

	/**
	 * Finds the Const.arr_cmd row whose first entry equals cmdString, keeping the last match if
	 * several do, and returns that row's remaining entries as the sub-command list; a null label
	 * logs and returns null rather than an empty list.
	 */
	private List<String> getData(String cmdString) {
		if (cmdString == null) {
			Logger.Companion.i("", "smdString = null");
			return null;
		}

		List<String> data = new ArrayList<>();
		for (int i = 0; i < Const.arr_cmd.length; i++) {
			if (cmdString.equals(Const.arr_cmd[i][0]))
				subcmd = Const.arr_cmd[i];
		}
		if (subcmd != null) {
			for (int i = 1; i < subcmd.length; i++) {
				data.add(subcmd[i]);
			}
		}
		return data;
	}	
	
	private void initSubCmdUpdateKey(int id){
		//updateMasterKey test value
		byte[] masterKey = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
		byte[] newkey = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
		byte[] IV = new byte[]{(byte) 0x11,(byte) 0x11,(byte) 0x11,(byte) 0x11,(byte) 0x11,(byte) 0x11,(byte) 0x11,(byte) 0x11};

		//others encrypt key;
		byte[] data = new byte[24];
		System.arraycopy(newkey, 0, data, 0, 16);
		System.arraycopy(IV, 0, data, 16, 8);

		//updateAndThreekey
		byte[] encryptedData = new byte[28];
		byte[] dataA = ThreeDes.encryptMode(masterKey,newkey);
		// Eight zero bytes encrypted under the new key; only the first 4 bytes of the result are
		// kept.
		byte[] dataB = ThreeDes.encryptMode(newkey,new byte[]{0,0,0,0,0,0,0,0});
		System.arraycopy(dataA, 0, encryptedData, 0, 16);
		System.arraycopy(IV, 0, encryptedData, 16, 8);
		System.arraycopy(dataB, 0, encryptedData, 24, 4);
		
		//updateMasterKey key value
		byte[] encryptedMasterKey = new byte[20];
		System.arraycopy(dataA, 0, encryptedMasterKey, 0, 16);
		System.arraycopy(dataB, 0, encryptedMasterKey, 16, 4);	
		
		byte keyType;
		
		// Key types 0xF0 to 0xF6 carry masterKey or data as built, while types 0, 1, 3 and 4 carry
		// the layouts holding encrypted key bytes; mode NONE is used only with the 16-byte and
		// 20-byte master-key payloads.
		switch(id){
		case 0:
			keyType = (byte)0xF0;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.NONE,masterKey));
			break;
		case 1:
			keyType = (byte)0xF1;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 2:
			keyType = (byte)0xF3;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 3:
			keyType = (byte)0xF4;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 4:
			keyType = 0;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.NONE,encryptedMasterKey));
			break;
		case 5:
			keyType = 1;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,encryptedData));
			break;
		case 6:
			keyType = 3;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,encryptedData));
			break;
		case 7:
			keyType = 4;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,encryptedData));
			break;
		case 8:
			keyType = (byte)0xF5;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 9:
			keyType = (byte)0xF6;
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 10:
			keyType = 5;// indexKey
			System.arraycopy(new byte[]{}, 0, data, 0, 16);
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 11:
			keyType = 6;// indexKey
			System.arraycopy(new byte[]{}, 0, data, 0, 16);
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 12:
			keyType = 7;// indexKey
			System.arraycopy(new byte[]{}, 0, data, 0, 16);
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		case 13:
			keyType = 8;//indexKey
			System.arraycopy(new byte[]{}, 0, data, 0, 16);
			demoUtil.updateCmd(new UpdateKey(keyType,EncryptedMode.ECB,data));
			break;
		default:
			break;
		}
	}
	
	private void initSubCmdGetPin(int id) {
		switch(id){
		case 0:
			byte encrypted = 0x00;
			demoUtil.updateCmd(new GetPin(encrypted));
			break;
		case 1:
			encrypted = 0x10;
			demoUtil.updateCmd(new GetPin(encrypted));
			break;
		default:
			break;
		}
	}

	private void initSubCmdDebitForPurchase(int id, long amount, String emv_data, boolean is_success){
		// Resets the shared flags before ORing bits in, so nothing from an earlier card-info or
		// purchase call survives.
		TransData.encryptedMode = 0;
		TransData.encryptedMode |= 1;
		TransData.encryptedMode |= 2;
		if(PMEngine.getOnlinePIN()){
			TransData.encryptedMode |= 4;//online pin
		}
		// 0xFFFFFF80 sets bit 7 and every higher bit of an int; without online PIN the low byte
		// ends as 0x03 | 0x80 | 0x40 = 0xC3, or 0xC7 with the 0x04 bit.
		TransData.encryptedMode |= 0xFFFFFF80;// accept apply cryptogram
		TransData.encryptedMode |= 0x40;//Verify PKCS 
		
		byte step;

		switch (id) {
		case 0:
			step = (byte) 0x00;
			break;
		case 1:
			step = (byte) 0x01;
			break;
		case 2:
			step = (byte) 0x02;
			break;
		// Sub-ids other than 0, 1 and 2 return before any command is built, though the flags above
		// are already written.
		default:
			return;
		}//init start command

		// Start command payload is the two-digit timeout, the amount left-padded with zeros to 12
		// digits, the yyMMddHHmmss time (first two year digits dropped) and type 00; amount 1500
		// gives "10", "000000001500", the time, "00". Amounts over 12 digits are neither padded
		// nor cut.
		if(id ==0){
			String timeOut = "10";
			String amt = "";
			String amount_str = Long.toString(amount);
			for (int i = amount_str.length(); i < 12; i++) {
				amt += "0";
			}
			amt += amount_str;
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			String temp = df.format(new Date());
			String date = temp.substring(2);
			String trancType = "00";//00:purchase 02:cash 20:refund 40:balance inqure
			String data = timeOut + amt + date + trancType ;
			demoUtil.updateCmd(new DebitForPurchase(TransData.encryptedMode,step,Util.StringToBytes(data)));
			return;//return init start command
		}
		
		if(id ==1){
			demoUtil.updateCmd(new DebitForPurchase(TransData.encryptedMode,step,null));//STAGE 1
			return;
		}
		
		if(id ==2){
			//STAGE2 发emv_data
			if(demoUtil.icTransStep1Data == null || demoUtil.icTransStep2Data == null){
				Logger.Companion.i("", "do step1 and step2 first");
				return;
			}
			// Payload is "00" followed by emv_data; when emv_data is null or empty only "00" is
			// sent, whichever way is_success is set.
			String strApdu = "00";
			
			if(emv_data != null && !emv_data.equals("")){
				strApdu += emv_data;
			}else{
				if(is_success){
					strApdu += "";
				}else{
					strApdu += "";
				}
			}
			Logger.Companion.d("emvData_lower", strApdu);
			demoUtil.updateCmd(new DebitForPurchase(TransData.encryptedMode,step,Util.StringToBytes(strApdu)));
			return;
		}
	}
	
	private void initSubCmdAPDU(int id){
		byte[] apdu;
		String apduString = "";
		
		switch (id) {
		case 0:
			demoUtil.updateCmd(new PowerOn());
			break;
		case 1:
			apduString = "";
			
			apdu = Util.StringToBytes(apduString);
			demoUtil.updateCmd(new Apdu(apdu));
			break;
		case 2:
			demoUtil.updateCmd(new PowerOff());
			break;
		default:
			break;
		}
		return;
	}
	
	private void initSubCmdGetCardInfo(int id){
		// The amount field is empty here, so the payload is timeout, 12-digit time, type 00 and
		// 0000, 20 characters in all.
		String timeOut = "10";
		String amt = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		String date = df.format(new Date()).substring(2);
		String trancType = "00";//00:purchase 02:cash 20:refund 40:balance inqure
		String otherData = "0000";
		String data = timeOut + amt + date + trancType + otherData;
		
		// Starts from flag 1; sub-id 0 adds 0x80 (low byte 0x81), 2 adds 0x40 and 0x80 (0xC1), 3
		// adds 0x40 (0x41), and 1 or any other id keeps 1.
		TransData.encryptedMode = 0;
		TransData.encryptedMode |= 1;
		
		switch(id){
		case 0:
			TransData.encryptedMode |= 0xFFFFFF80;// accept apply cryptogram
			break;
		case 2:
			TransData.encryptedMode |= 0x40;//Verify PKCS
			TransData.encryptedMode |= 0xFFFFFF80;// accept apply cryptogram
			break;
		case 3:
			TransData.encryptedMode |= 0x40;//Verify PKCS
			break;
		default:
			break;
		}
		// Sent for every id, including ones no case handles, always as step 0.
		demoUtil.updateCmd(new DebitForPurchase(TransData.encryptedMode,(byte) 0,Util.StringToBytes(data)));//startcmd
	}
	
	private void initSubCmdAIDOperation(int id){
		AID aid = new AID();
		switch(id){
		case 0:
			aid.setAID("");
			aid.setSelFlag((byte)0x00);
			aid.setDefaultDDOL("");

			aid.setTerminalType((byte)22);
			aid.setTerminalCapability("");
			aid.setAdditionalTerminalCapability("");
			aid.setTerminalAIDVersion("0020");
			aid.setThreshold("");
			aid.setTargetPer("");
			aid.setMaxTargetPer("");
			aid.setTACDENIAL("0000000000");
			aid.setTACONLINE("0000000000");
			aid.setTACDEF("0000000000");
			// A null result means the AID fields failed formatting; the AID's error message is
			// logged and nothing is sent.
			byte[] toAddAnAIDData = aid.toAddAnAIDData();
			if(toAddAnAIDData == null){
				Logger.Companion.e("", "format aid data fail:" + aid.getErrorMessage());
				return;
			}
			// First byte 0x00 addresses the AID list; 0x11 carries add data, 0x21 delete data, and
			// 0x22 is sent with no data.
			demoUtil.updateCmd(new UpdateAppID((byte)0x00,(byte)0x11,toAddAnAIDData));
			break;
		case 1:
			aid.setAID("");
			byte[] toDeleteAnAIDData = aid.toDeleteAnAIDData();
			if(toDeleteAnAIDData == null){
				Logger.Companion.e("", "format aid data fail:" + aid.getErrorMessage());
				return;
			}
			demoUtil.updateCmd(new UpdateAppID((byte)0x00,(byte)0x21,toDeleteAnAIDData));
			break;
		case 2:
			demoUtil.updateCmd(new UpdateAppID((byte)0x00,(byte)0x22,null));
			break;
		default:
			break;
		}
	}
	
	private void initSubCmdPublicKeyOperation(int id){
		PublicKey publicKey = new PublicKey();
		switch(id){
		case 0:
			publicKey.setRID("");
			publicKey.setPublicKeyIndex((byte)0x08);
			publicKey.setPublicKeyModulus("");
			publicKey.setPublicKeyExponent("03");
			publicKey.setHash("");
			byte[] toAddAPublicKeyData = publicKey.toAddAPublicKeyData();
			if(toAddAPublicKeyData == null){
				Logger.Companion.e("", "format public key data fail:" + publicKey.getErrorMessage());
				return;
			}
			// Same 0x11, 0x21 and 0x22 operation bytes as the AID calls, but with first byte 0x01
			// for public keys.
			demoUtil.updateCmd(new UpdateAppID((byte)0x01,(byte)0x11,toAddAPublicKeyData));
			break;
		case 1:
			publicKey.setRID("");
			publicKey.setPublicKeyIndex((byte)0x08);
			byte[] toDeleteAPublicKeyData = publicKey.toDeleteAPublicKeyData();
			if(toDeleteAPublicKeyData == null){
				Logger.Companion.e("", "format public key data fail:" + publicKey.getErrorMessage());
				return;
			}
			demoUtil.updateCmd(new UpdateAppID((byte)0x01,(byte)0x21,toDeleteAPublicKeyData));
			break;
		case 2:
			demoUtil.updateCmd(new UpdateAppID((byte)0x01,(byte)0x22,null));
			break;
		default:
			break;
		}
	}
	
	/**
	 * cmd must not be null since equals is called on it; a label matching none of the seven
	 * strings sends nothing.
	 */
	private void initCmd(String cmd, long amount, String emv_data, boolean is_success){
		if(cmd.equals("Update Key")){
			initSubCmdUpdateKey(subCmdID);
		}else if(cmd.equals("Start EMV")){
			initSubCmdDebitForPurchase(subCmdID, amount, emv_data, is_success);
		}else if(cmd.equals("Get Pin")){
			initSubCmdGetPin(subCmdID);
		}else if(cmd.equals("APDU Operation")){
			initSubCmdAPDU(subCmdID);
		}else if(cmd.equals("Get Card Info")){
			initSubCmdGetCardInfo(subCmdID);
		}else if(cmd.equals("AID Operation")){
			initSubCmdAIDOperation(subCmdID);
		}else if(cmd.equals("PublicKey Operation")){
			initSubCmdPublicKeyOperation(subCmdID);
		}
	}

	public void set_command(int id, String cmdString, long _amount, String emv_data, boolean is_success) {
		// subCmdID must be set before initCmd because the sub-command methods receive the field,
		// not the id argument.
		subCmdID = id;
	    initCmd(cmdString, _amount, emv_data, is_success);
	}
}
