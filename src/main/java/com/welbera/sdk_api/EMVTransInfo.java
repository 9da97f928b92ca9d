/*
 * Plain holder for EMV transaction parameters and results, including a tag-keyed Tlv map; the
 * fields are filled and read entirely by callers.
 */
package com.welbera.sdk_api;

import java.util.Map;

/**
 * 交易信息
 */
public class EMVTransInfo
{
    public byte IsTrackEncrypt;//磁道信息是否加密
    public byte PINKeyIndex;
    public byte TrackKeyIndex;
    public byte[] Amount;
    public byte PINFormatType;
    public byte CardType;
    public byte TransType;
    public byte TransResult;
    public byte ActualCardType;
    public byte[] TransDate;
    public byte[] TransTime;
    public byte WaitCardTime;//等待卡刷卡的时间
    public Map<String, Tlv> TlvList;
    public String ErrMsg;//错误信息
    public int TagInfoListCount;
}
