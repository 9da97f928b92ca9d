package com.welbera.listener;

/**
 * Receives the card read result as one JSON string. Fields the reader does not supply are left
 * empty.
 */
public interface SaleListener {
	//卡片刷卡信息 JSON 字符串
	/**
	 * TK        磁道
	 * AC        应用主账号(这里没有)
	 * EXPIREDAT 卡片有效期(4 字节) 0xYYMM
	 * SRVCODE   服务码(这里没有)
	 * PAN       系统主账号(这个不用解密应该也没有)
	 * CR        卡片发卡行代码(这里没有)
	 * TYPE      卡片介质类型 2:磁卡  3:带芯片 9:QPBOC
	 * count     解析出来的二磁道和三磁道的个数(这里为 1)
	 */
	/**
	 * 例：
	 * 
	 * 
	 * {
	 * 	"TK":"2000HZNVGg0sPc6kmrGUpussttwzTJcn93dzd7ydmVfVC3OLDmqlQUmkc3tqe
	 * pFjEc8Y8lPI3hMG567dH4nelO",
	 * 	"AC":
	 * 	"EXPIREDAT":"1603",
	 * 	"SRVCODE":
	 * 	"PAN":
	 * 	"CR":
	 * 	"TYPE":3,
	 *  "count":1
	 * }
	 */
	//EXPIREDAT没有报文的位置有空空
	public void onReceiveSaleMessage(String msg);
}
