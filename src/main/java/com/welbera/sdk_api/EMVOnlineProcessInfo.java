/*
 * Holds the outcome of an EMV online processing step; the constructor preallocates a 384-byte
 * buffer for the TLV data.
 */
package com.welbera.sdk_api;

import java.util.Map;

/**
 * 联机数据
 */
public class EMVOnlineProcessInfo
{
    public byte OnlineResult;//联机结果
    public int tlvDataLen;
    public byte[] tlvData;//联机数据
    public int TagInfoListCount;
    Map<String, Tlv> TlvList;
    public byte TransResult;//交易结果
    public String ErrMsg;//错误信息

    public EMVOnlineProcessInfo()
    {
        tlvData = new byte[384];
    }
}
