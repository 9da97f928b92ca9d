/*
 * Builds the command that tells the device the phone system type as a single data byte.
 */
package com.welbera.keypos;

/**
 * 设置手机系统类型命令
 */
public class SetPhoneType extends Command {
	public enum PhoneType {
		/**
		 * Android is sent as 0x01 and iOS as 0x02.
		 */
		Android((byte)0x01), iOS((byte)0x02);
		private byte value;
		private PhoneType(byte value) {
			this.value = value;
		}
		public byte value() {
			return value;
		}
	}

	public SetPhoneType(PhoneType phoneType) {
		cla = 0x70;
		ins = (byte)0x86;
		p1 = 0x00;
		p2 = 0x00;
		byte data[] = new byte[1];
		data[0] = phoneType.value();
		sendData = data;
		le = 0;
	}

}
