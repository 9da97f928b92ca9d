/*
 * Carries a numeric error code for a failed Bluetooth exchange or frame parse. Negative constants
 * mark CRC and link-level failures, and DATA_PARSE_FAIL marks malformed frames. Subclasses fix the
 * code through the constructor, and callers branch on getErrorCode().
 */
package com.welbera.bluetooth.exception;

public class CommException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int CRC_IS_NOT_RIGHT = -101;
    public static final int BLUETOOTH_STATE_BUSY =		-201;	//蓝牙状态忙
    public static final int COMMAND_IS_NULL =			-301;	//指令为空
    public static final int BLUETOOTH_SEND_FAIL =		-401;	//蓝牙发送失败
    public static final int BLUETOOTH_RECEIVE_FAIL =	-501;	//蓝牙接收错误
    public static final int BLUETOOTH_IS_TIMEOUT=		-601;	//蓝牙接收超时
    public static final int BLUETOOTH_IS_STOP   =		-701;	//蓝牙中途被停止


	// 数据解析错误
	public static final int DATA_PARSE_FAIL = 65535;

	private int errorCode;

	// 构造函数，声明异常时允许用户指定失败原因
	public CommException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
