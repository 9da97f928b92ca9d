/*
 * Turns a numeric command id into one keypad command object and passes it to demoUtil.updateCmd;
 * ids with no case, such as 3 to 5, 17 and 19, send nothing. Authentication takes calls in order:
 * id 0 requests 16 random bytes, the caller stores the device's reply with setRandomNum, and id 1
 * then 3DES-decrypts those stored bytes and sends the result as the external-authentication
 * answer.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import com.welbera.api.util.Util;
import com.welbera.keypos.CheckICStatus;
import com.welbera.keypos.DisplayText;
import com.welbera.keypos.ExternAuth;
import com.welbera.keypos.GetDeviceFirmwareVersion;
import com.welbera.keypos.GetDeviceName;
import com.welbera.keypos.GetDeviceSN;
import com.welbera.keypos.GetKeyStatus;
import com.welbera.keypos.GetPromptMessage;
import com.welbera.keypos.GetRandomData;
import com.welbera.keypos.GetSafeCode;
import com.welbera.keypos.ResetToDefaults;
import com.welbera.keypos.SetCountryCode;
import com.welbera.keypos.SetCurrencyCode;
import com.welbera.keypos.SetDeviceSN;
import com.welbera.keypos.SetPhoneType;
import com.welbera.keypos.SetPromptMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.ThreeDes;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.demoUtil;

public class ChooseCommand{
	/**
	 * Static, so every ChooseCommand instance shares the last value given to setRandomNum, which
	 * keeps the caller's array reference rather than copying it.
	 */
	private static byte[] randomNum = new byte[16];
	public void setRandomNum(byte[] _randomNum) {
		randomNum = _randomNum;
	}
	public ChooseCommand(){
	}
	
	public void initCmd(int id){
		switch(id){
		case 0:
			demoUtil.updateCmd(new GetRandomData(16));
			break;
		case 1:
			// The key is 16 bytes of 0xFF; calling id 1 before setRandomNum decrypts the field's
			// initial 16-byte array instead of device data.
			byte[] decryptedRandom = ThreeDes.decryptMode(new byte[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},randomNum);
			demoUtil.updateCmd(new ExternAuth(decryptedRandom));
			break;
		case 2:
			demoUtil.updateCmd(new ResetToDefaults());
			break;
		case 6:
			demoUtil.updateCmd(new GetDeviceName());
			break;
		case 7:
			demoUtil.updateCmd(new GetDeviceFirmwareVersion());
			break;
		case 8:
			demoUtil.updateCmd(new SetCountryCode(Util.StringToBytes("0643")));
			break;
		case 9:
			demoUtil.updateCmd(new SetCurrencyCode(Util.StringToBytes("0643")));
			break;
		case 10:
			demoUtil.updateCmd(new SetDeviceSN("12345678".getBytes()));
			break;
		case 11:
			demoUtil.updateCmd(new GetDeviceSN());
			break;
		case 12:
			byte lineNumber =1;
			demoUtil.updateCmd(new DisplayText(lineNumber, "123456".getBytes()));
			break;
		case 13:
			byte timeOut = (byte) 0x10;
			demoUtil.updateCmd(new GetSafeCode(timeOut));
			break;
		case 14:
			demoUtil.updateCmd(new SetPhoneType(SetPhoneType.PhoneType.Android));
			break;
		case 15:
			// Keys are prompt slot numbers 1 to 20 with slot 10 left out; slots mapped to the
			// empty string are still sent.
			Hashtable<Integer,String> message = new Hashtable<Integer,String>();
			message.put(1, "ВСТАВЬТЕ КАРТУ");
			message.put(2, "ВРЕМЯ ИСТЕКЛО");
			message.put(3, "ОТМ. ДЛЯ ВЫХОДА");
			message.put(4, "ОШИБКА ОПЕРАЦИИ");
			message.put(5, "");
			message.put(6, "");
			message.put(7, "");
			message.put(8, "");
			message.put(9, "");
			message.put(11, "");
			message.put(12, "ВВЕДИТЕ PIN");
			message.put(13, "ОНЛАЙН PIN");
			message.put(14, "ОФЛАЙН PIN");
			message.put(15, "ПОСЛ.ПОПЫТКА");
			message.put(16, "НЕВЕРНЫЙ PIN");
			message.put(17, "ВЫТАЩИТЕ КАРТУ");
			message.put(18, "");
			message.put(19, "НЕТ СОЕДИНЕНИЯ");
			message.put(20, "");
			// If building SetPromptMessage throws, the stack trace is printed and no command is
			// queued for this id.
			try {
				demoUtil.updateCmd(new SetPromptMessage(message));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 16:
			// Requests prompt slots 1 through 20 inclusive, which includes slot 10 even though
			// case 15 never sets it.
			List<Integer> list = new ArrayList<Integer>();
			for(int i=1;i<=20;i++)
				list.add(i);
			demoUtil.updateCmd(new  GetPromptMessage(list));
			break;
		case 18:
			demoUtil.updateCmd(new GetKeyStatus());
			break;
		case 20:
			demoUtil.updateCmd(new CheckICStatus());
			break;
		default:
			break;
		}
	}
}
