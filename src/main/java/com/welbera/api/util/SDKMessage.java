package com.welbera.api.util;

/**
 * Error and status texts kept as constants. BlueKeypos compares BT_READ_TIMEOUT with equals()
 * against the text from getBluetoothErrMsg(); a match turns a failed receive into
 * TimeoutException, so rewording it changes that outcome. Several constants share the same text.
 * CO_READ_ERROR, BT_READ_ERROR and TMS_READ_ERROR are all "read error", and BT_READ_TIMEOUT equals
 * TMS_READ_TIMEOUT, so comparing strings cannot tell which group a message came from. BT_NOT_BOND
 * begins with a space, which an exact match must include. Every field is a compile-time constant,
 * so Java inlines the text into the classes that use it; after a change those classes must be
 * recompiled too.
 */
public class SDKMessage {

	/** btmanager not init error */
	public final static String CO_BTMANAGER_NOT_INIT = "BluetoothManager not init";
	/** connect success */
	public final static String CO_SUCCESS = "success";
	/** no file found */
	public final static String CO_FILE_EMPTY = "no file found";
	/** send data null */
	public final static String CO_SEND_DATA_NULL = "send data null";
	/** read error */
	public final static String CO_READ_ERROR = "read error";
	/** timeout error */
	public final static String CO_TIMEOUT_ERROR = "timeout error";
	/** no tag 39 found */
	public final static String CO_NO_TAG_39 = "no tag 39";
	/** tag 999 parse fail */
	public final static String CO_PARSE_TAG999_FAIL = "parse tag 999 fail";
	/** unknown text */
	public final static String CO_UNKNOWN_TEXT = "unknown text";
	/** pack data fail */
	public final static String CO_PACK_DATA_FAIL = "pack data fail";
	/** parse data fail */
	public final static String CO_PARSE_DATA_FAIL = "parse data fail";
	/** unknown emv data type */
	public final static String CO_UNKNOWN_EMV_DATA_TYPE = "unknown emv data type";
	/** device reset fail */
	public final static String CO_RESET_FAIL = "reset fail";

	/** data length not equal */
	public final static String DO_RECV_DATA_LENGTH_ERROR = "receivced data's length error";
	/** read data match length fail */
	public final static String DO_MATCH_DATA_LENGTH_FAIL = "match data length fail";
	/** STX error */
	public final static String DO_STX_ERROR = "STX error";
	/** ETX error */
	public final static String DO_ETX_ERROR = "ETX error";
	/** LRC error */
	public final static String DO_LRC_ERROR = "LRC error";
	/** command not found */
	public final static String DO_NO_COMMAND = "no command";
	/** headcont not found */
	public final static String DO_NO_HEADCONT = "no headcont";
	/** hashtable data null */
	public final static String DO_HASHTABLE_DATA_NULL = "Hashtable null";

	/**
	 * bluetooth error info
	 */
	/** bluetooth macaddress error */
	public final static String BT_MAC_ERROR = "bluetooth mac error";
	/** bluetooth state off */
	public final static String BT_STATE_OFF = "bluetooth adapt state off";
	/** no bluetooth adapt */
	public final static String BT_NO_ADAPT = "no bluetooth adapt";
	/** send data null */
	public final static String BT_SEND_DATA_NULL = "send data null";
	/** name error */
	public final static String BT_NAME_ERROR = "device's name error";
	/** bluetooth is busy */
	public final static String BT_IS_BUSY = "communication is busy";
	/** bluetooth is pairing */
	public final static String BT_BONDING = "is pairing device";
	/** bluetooth is bonded */
	public final static String BT_BONDED = "device paired";
	/** bluetooth not bonded */
	public final static String BT_NOT_BOND = " device not paired";
	/** no paired device */
	public final static String BT_BOND_NONE = "paired none";
	/** bluetooth bond fail */
	public final static String BT_BOND_FAIL = "bond fail";
	/** other device is connected */
	public final static String BT_CONNECT_OTHER_DEVICE = "has connected other device,please disconnect first";
	/** device not connected */
	public final static String BT_SOCKET_NULL = "device is not connected";
	/** socket is null */
	public final static String BT_BLUETOOTHSOCKET_NULL = "BluetoothSocket null";
	/** no found rfcommchannel */
	public final static String BT_CREATE_RFCOMM_FAIL = "create rfcomm fail";
	/** no get inputstream */
	public final static String BT_GET_INPUT_STREAM_FAIL = "get input stream fail";
	/** no get outputstream */
	public final static String BT_GET_OUTPUT_STREAM_FAIL = "get output stream fail";
	/** inputstream is null */
	public final static String BT_INPUT_STREAM_NULL = "bluetooth input stream null";
	/** outputstream is null */
	public final static String BT_OUTPUT_STREAM_NULL = "bluetooth output stream null";
	/** input stream buffer error */
	public final static String BT_READ_BUFFER_ERROR = "input stream buffer error";
	/** read error */
	public final static String BT_READ_ERROR = "read error";
	/** read timeout */
	public final static String BT_READ_TIMEOUT = "read timeout";
	/** receive data imcomplete */
	public final static String BT_DATA_IMCOMPLETE = "bluetooth received data imcomplete";
	/** device response data null */
	public final static String BT_DATA_NULL = "device response data null";
	/** bluetooth write failed */
	public final static String BT_WRITE_FAIL = "write fail";
	/** bluetooth read failed */
	public final static String BT_READ_FAIL = "read fail";

	/** connecttimeout */
	public final static String BT_CONNECT_TIMEOUT = "connect timeout";

	/**
	 * tms error info
	 */
	/** get input or output stream fail */
	public final static String TMS_GET_STREAM_FAIL = "get input or output stream fail";
	/** read error */
	public final static String TMS_READ_ERROR = "read error";
	/** input stream buffer error */
	public final static String TMS_READ_BUFFER_ERROR = "input stream buffer error";
	/** read timeout */
	public final static String TMS_READ_TIMEOUT = "read timeout";
	/** read failed */
	public final static String TMS_READ_FAIL = "read fail";
	/** send data fail */
	public final static String TMS_WRITE_FAIL = "write fail";
	/** no file found */
	public final static String TMS_FILE_EMPTY = "no file found";
	/** file parse fail */
	public final static String TMS_PARSE_FILE_FAIL = "parse file fail";
	/** update firmware success */
	public final static String TMS_UPDATE_FIRMWARE_SUCCESS = "update firmware success";

	/**
	 * encryption error info
	 */
	/** data length error */
	public final static String EC_DATA_ERROR = "data length error";
	/** data null */
	public final static String EC_DATA_NULL = "data null";
	/** key length error */
	public final static String EC_KEY_ERROR = "key length error";
	/** key null */
	public final static String EC_KEY_NULL = "key null";
	/** parameter error */
	public final static String EC_PARA_ERROR = "parameter error";

	/**
	 * emv card error info
	 */
	/** no elec sign feature code tag */
	public final static String MC_NO_ELEC_SIGN_FEATURE_CODE_TAG = "no elec sign feature code tag";
	/** elec sign feature code error */
	public final static String MC_ELEC_SIGN_FEATURE_CODE_ERROR = "elec sign feature code error";
	/** no upload state tag */
	public final static String MC_NO_UPLOAD_STATE_TAG = "no upload state tag";
	/** upload state error */
	public final static String MC_UPLOAD_STATE_ERROR = "upload state error";
	/** upload state null */
	public final static String MC_UPLOAD_STATE_NULL = "upload state null";
	/** no void info tag */
	public final static String MC_NO_VOID_INFO_TAG = "no void info tag";
	/** void info null */
	public final static String MC_VOID_INFO_NULL = "void info null";
	/** no key info found */
	public final static String MC_NO_KEY_INFO_TAG = "no key info tag";
	/** key info length error */
	public final static String MC_KEY_INFO_NULL = "key info null";

	/**
	 * device controller error info
	 */
	/** device capability data length error */
	public final static String DC_DEVICE_CAPABILITY_DATA_LENGTH_ERROR = "device capability data length error";
	/** no apdu tag */
	public final static String DC_NO_APDU_TAG = "no apdu tag";
	/** no des tag */
	public final static String DC_NO_DES_TAG = "no des tag";
	/** not find display text */
	public final static String DC_DISPLAY_TEXT_NULL = "display text null";
	/** text empty */
	public final static String DC_DISPLAY_TEXT_EMPTY = "display text empty";
	/** timeout less than displaytime */
	public final static String DC_DISPLAY_TEXT_TIME_ILLEGAL = "the value of the timeout should larger than the value of the display time";
	/** displaytime format error */
	public final static String DC_DISPLAY_TEXT_TIME_ERROR = "display time error";

	/** no track tag */
	public final static String DC_NO_TRACK_TAG = "no track tag";
	/** no pin tag */
	public final static String DC_NO_PIN_TAG = "no pin tag";
	/** no mac tag */
	public final static String DC_NO_MAC_TAG = "no mac tag";
	/** no pin plain tag */
	public final static String DC_NO_PIN_PLAIN_TAG = "no pin plain tag";

	/** input data null */
	public final static String DC_INPUT_DATA_NULL = "input data null";
	/** row error */
	public final static String DC_COW_ERROR = "cow error";
	/** column error */
	public final static String DC_COLUMN_ERROR = "column error";
	/** 8583 error */
	public final static String DC_8583_ERROR = "8583 error";
	/** timeout beeptime fail */
	public final static String DC_BEEP_TIME_ILLEGAL = "the value of the timeout should larger than the value of the beep time";
	/** beep time error */
	public final static String DC_BEEP_TIME_ERROR = "beep time error";

	/** no offline record number tag */
	public final static String DC_NO_OFFLINE_RECORD_NUMBER_TAG = "no offline record number tag";
	/** record number error */
	public final static String DC_OFFLINE_RECORD_NUMBER_ERROR = "offline record number error";
	/** no rf card start trade result tag */
	public final static String DC_NO_RF_CARD_START_TRADE_RESULT_TAG = "no rf card start trade result tag";
	/** rf card emv start trade parse failed */
	public final static String DC_RF_CARD_START_TRADE_RESULT_ERROR = "rf card start trade result error";
	/** no emv process result tag */
	public final static String DC_NO_EMV_PROCESS_RESULT_TAG = "no emv process result tag";
	/** emv process result parse fail */
	public final static String DC_EMV_PROCESS_RESULT_ERROR = "emv process result error";
	/** no emv continue trade result tag */
	public final static String DC_NO_EMV_CONTIMUE_TRADE_RESULT_TAG = "no emv continue trade result tag";
	/** emv continue trade result parse fail */
	public final static String DC_EMV_CONTIMUE_TRADE_RESULT_ERROR = "emv continue trade result error";
	/** no emv complete result tag */
	public final static String DC_NO_EMV_COMPLETE_RESULT_TAG = "no emv complete result tag";
	/** emv complete result parse failed */
	public final static String DC_EMV_COMPLETE_RESULT_ERROR = "emv complete result error";
	/** no field 55 tag */
	public final static String DC_NO_FIELD_55_TAG = "no field 55 tag";

	/** AID data length error */
	public final static String DC_AID_DATA_LENGTH_ERROR = "aid data length error";
	/** no aid list tag */
	public final static String DC_NO_AID_LIST_TAG = "no aid list tag";

	/** index error */
	public final static String DC_INDEX_ERROR = "index error";
	/** no safe code tag */
	public final static String DC_NO_SAFE_CODE_TAG = "no safe code tag";
	/** key id error */
	public final static String DC_KEY_ID_ERROR = "key id error";
	/** amount error */
	public final static String DC_AMOUNT_ERROR = "amount error";
	/** path error */
	public final static String DC_PATH_ERROR = "path error";
	/** command error */
	public final static String DC_COMMAND_ERROR = "command error";

	/** no found data index */
	public final static String DC_DEVICE_DATA_INDEX_ERROR = "device data index error";
	/** device data error */
	public final static String DC_DEVICE_DATA_ERROR = "device data error";
	/** no data found */
	public final static String DC_NO_DEVICE_DATA_TAG = "no device data tag";
	/** no found prompt index */
	public final static String DC_DEVICE_PROMPT_MESSAGE_INDEX_ERROR = "device prompt message index error";
	/** no prompt tag */
	public final static String DC_NO_DEVICE_PROMPT_MESSAGE_TAG = "no device prompt message tag";
	/** prompt text error */
	public final static String DC_DEVICE_PROMPT_MESSAGE_ERROR = "device prompt message error";
	/** no serial number */
	public final static String DC_NO_SERIAL_NUMBER = "no device serial number tag";
	/** serial number error */
	public final static String DC_SERIAL_NUMBER_ERROR = "device serial number error";
	public final static String DC_NO_DEVICE_ELECTRICITY_TAG = "no device electricity tag";
	public final static String DC_UNKNOWN_DEVICE_ELECTRICITY = "unknown device electricity";
	/** no found card type tag */
	public final static String DC_NO_CARD_TYPE_TAG = "no card type tag";
	/** unknown card type */
	public final static String DC_UNKNOWN_CARD_TYPE = "unknown card type";
	/** effectivetime not found */
	public final static String DC_NO_EFFECTIVE_TIME_TAG = "no effective time tag";
	/** no random data tag */
	public final static String DC_NO_RANDOM_DATA_TAG = "no random data tag";
	/** no card number tag */
	public final static String DC_NO_CARD_NUMBER_TAG = "no card number tag";
	/** card number data error */
	public final static String DC_CARD_NUMBER_ERROR = "card number data error";
}
