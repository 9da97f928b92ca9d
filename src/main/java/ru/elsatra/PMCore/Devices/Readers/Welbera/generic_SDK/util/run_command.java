/*
 * Sends the command held in demoUtil to the BlueKeypos device, turns the reply into display text
 * in resulr_string, and keeps parts of certain replies for later steps. Callers first set the
 * device and the main and sub command names. run_thread then runs the command, builds the text
 * through updateCommandResult, and finally stores a random number or EMV step data in shared
 * static fields. Names are matched by exact string equality, so an unmatched name gives only the
 * generic success text. Exceptions do not escape run_thread; it sets resulr_string and returns the
 * reply bytes, which may be empty.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util;

import com.welbera.api.util.Util;
import com.welbera.bluetooth.exception.CommException;
import com.welbera.keypos.BlueKeypos;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.listener.SaleListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.DataParse;
import ru.elsatra.PMCore.PMEngine;

public class run_command {
    private BlueKeypos keypos;
    private String mainCmdString = "";
    private String subCmdString = "";
    public SaleListener saleListener;
    /**
     * Static, so every instance shares one 16-byte buffer; get_randomNum returns this same array
     * rather than a copy, and later saves overwrite it in place.
     */
    private static byte[] randomNum = new byte[16];// 随机数
    /**
     * Keeps its previous value if updateCommandResult throws, because the outer catch only prints
     * the trace.
     */
    public String resulr_string;

    public void set_keypos(BlueKeypos _keypos) {
        this.keypos = _keypos;
    }

    public void set_mainCmdString(String _mainCmdString) {
        this.mainCmdString = _mainCmdString;
    }
    public void set_subCmdString(String _subCmdString) {
        this.subCmdString = _subCmdString;
    }

    public byte[] get_randomNum(){
        return randomNum;
    }

    /**
     * Returns the raw reply, or an empty array when execute failed; the device, both command names
     * and demoUtil's command must be set beforehand.
     */
    public byte[] run_thread ()
    {
        // Starts empty so that every early return and the outer catch still hand back a non-null
        // array.
        byte[] retData = new byte[0];
        try{
            String retString = null;//返回的错误信息
            try {
                // If execute throws ContinueException, retData stays the empty array, so every
                // branch below sees a zero-length reply.
                retData = keypos.execute(demoUtil.getCmd(), 20);

            } catch (ContinueException e) {
                // This text is replaced further down; what matters is that retString becomes
                // non-null, which sends this case to the plain success text instead of
                // updateCommandResult.
                resulr_string = "Command Fail" +": 0x" + Util.BytesToString(e.getReceivedData());
                retString = Util.BytesToString(e.getReceivedData()) + "\n";
            } catch (MyCommandException e) {
                // Command and link errors return at once with the empty array, skipping parsing
                // and every save below, so stored random and EMV data keep their previous values.
                resulr_string = "Command Fail" + ": 0x" + Integer.toHexString(e.getErrorCode());
                return retData;
            } catch (CommException e) {
                e.printStackTrace();
                resulr_string = "Comm Fail" + ": 0x" + Integer.toHexString(e.getErrorCode());
                return retData;
            }
            if (retString == null) {
                // 没有错误，解析数据
                resulr_string = updateCommandResult(retData);
            } else {
                // For the ContinueException case the text is the hex of the exception's received
                // data, a newline, the hex of retData, and the literal status 0x9000.
                retString = retString + Util.BytesToString(retData);
                resulr_string = "Success" + ": " + retString + "0x9000";
            }
            // Post-processing runs on both success paths, including the ContinueException one
            // where retData is empty; there saveRandomNum ignores the short array, while the EMV
            // branches store a zero-length array.
            if (mainCmdString.equals("Get random")) {
                // 保存随机数
                saveRandomNum(retData);
            } else if (mainCmdString.equals("Start EMV")) {
                // 保存EMV交易数据
                if (subCmdString.equals("Step1")) {
                    // The reply is copied rather than aliased, so the array returned to the caller
                    // and the saved step data are independent.
                    demoUtil.icTransStep1Data = new byte[retData.length];
                    System.arraycopy(retData, 0, demoUtil.icTransStep1Data,
                            0, retData.length);
                } else if (subCmdString.equals("Step2")) {
                    demoUtil.icTransStep2Data = new byte[retData.length];
                    System.arraycopy(retData, 0, demoUtil.icTransStep2Data,
                            0, retData.length);
                }
            } else if (mainCmdString.equals("Set Phone Type")) {
                // nothing to parse
            } else if (mainCmdString.equals("Get Prompt Message")) {
                //解析提示信息
                try {
                    String promptMessage = "Success:";
                    for (int i = 0; i < retData.length; ) {
                        // An entry whose length byte is missing is rejected before either byte is
                        // read.
                        if (i + 2 > retData.length)
                            throw new IllegalArgumentException("data out of range");
                        int index = retData[i++];
                        int length = retData[i++];
                        // A length byte of 0x80 or more reads as negative and is rejected, as is a
                        // length that would run past the end; both end in "parse data fail"
                        // through the catch below.
                        if (length < 0 || length > retData.length - i)
                            throw new IllegalArgumentException("data out of range");
                        byte[] messageBytes = new byte[length];
                        System.arraycopy(retData, i, messageBytes, 0, length);
                        i += length;
                        try {
                            // Messages are decoded as GB2312; if the runtime lacks that charset,
                            // the entry gets a placeholder line and the loop moves on to the next
                            // entry.
                            promptMessage += "\n" + index + ":" + new String(messageBytes, "GB2312");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            promptMessage += "\nindex(" + index + "):" + "unknown message, please set first" + "\n";
                        }
                    }
                    resulr_string = promptMessage;
                } catch (Exception e) {
                    e.printStackTrace();
                    resulr_string = "parse data fail";
                }
            } else if (mainCmdString.equals("Get Key Status")) {
                //key status
                String keyStatusString = "";
                // Each of the top six bits of the first reply byte flags one key; for 0xA4 the
                // bits 0x80, 0x20 and 0x04 are set, giving default TMK1, actual TMK1 and PIN Key
                // loaded and the other three not loaded. An empty reply throws here, and the outer
                // catch leaves the generic success text.
                if ((retData[0] & 0x80) == 0x80)
                    keyStatusString += "default TMK1 loaded\n";
                else
                    keyStatusString += "default TMK1 not load\n";
                if ((retData[0] & 0x40) == 0x40)
                    keyStatusString += "default TMK2 loaded\n";
                else
                    keyStatusString += "default TMK2 not load\n";

                if ((retData[0] & 0x20) == 0x20)
                    keyStatusString += "actual TMK1 loaded\n";
                else
                    keyStatusString += "actual TMK1 not load\n";
                if ((retData[0] & 0x10) == 0x10)
                    keyStatusString += "actual TMK2 loaded\n";
                else
                    keyStatusString += "actual TMK2 not load\n";

                if ((retData[0] & 0x8) == 0x8)
                    keyStatusString += "Track Key loaded\n";
                else
                    keyStatusString += "Track Key not load\n";
                if ((retData[0] & 0x4) == 0x4)
                    keyStatusString += "PIN Key loaded\n";
                else
                    keyStatusString += "PIN Key not load\n";
                resulr_string = keyStatusString;
            } else if (mainCmdString.equals("Check IC Status")) {
                //查看IC卡是否在位
                if (retData[0] == 0x00) {
                    // Only 0x00 and 0x01 are recognised; any other first byte reports a wrong
                    // status.
                    resulr_string = "is card in" + ":" + "false";
                } else if (retData[0] == 0x01) {
                    resulr_string = "is card in" + ":" + "true";
                } else {
                    resulr_string = "wrong status";
                }
            }
        }catch (Exception ex) {
            // Catches anything thrown while parsing, such as indexing an empty reply; the trace is
            // printed and retData is still returned.
            ex.printStackTrace();
        }
        return retData;
    }

    /**
     * Builds the success text for a reply: a Success line, the reply as hex when it is not null,
     * then fields decoded according to the command names. Malformed lengths end early with the
     * text so far plus "data out of range", while reading past a short reply at a fixed index
     * throws back to run_thread.
     */
    public  String updateCommandResult(byte[] recvData){
        String dispTextString = "";
        dispTextString += "Success" + "\n";
        //数据不为空，解析字节并且输出
        if (recvData != null) {
            dispTextString += "recvData:" + Util.BytesToString(recvData) + "\n";
        }

        if (mainCmdString.equals("Get random")) {
            // run_thread later copies the first 16 bytes of this same reply into randomNum when it
            // has at least that many.
            dispTextString += "random data:" + Util.BytesToString(recvData);
        } else if(mainCmdString.equals("Start EMV")) {
            //获取EMV交易信息
            if (subCmdString.equals("Step1")) {
                // Byte 0 gives the card type. Magnetic cards continue with a service code, three
                // track lengths, the track data, the name and the card number. IC cards continue
                // at byte 1 with a result code, then a two-byte TLV length and TLV data from byte
                // 4.
                int offset = 0;
                // 判断卡类型
                byte cardType = recvData[offset++];
                if (cardType == 0) {
                    // mag card
                    dispTextString += "is magcard" + "\n";
                    // service code
                    byte[] bServiceCode = new byte[3];
                    System.arraycopy(recvData, offset, bServiceCode, 0, bServiceCode.length);
                    offset += bServiceCode.length;
                    String serviceCodeString = new String(bServiceCode);
                    dispTextString += "service code = " + serviceCodeString + "\n";
                    // track length and data
                    // track1
                    int track1Length = recvData[offset++];
                    if (track1Length < 0)
                        track1Length += 256;
                    // track2
                    int track2Length = recvData[offset++];
                    if (track2Length < 0)
                        track2Length += 256;
                    // track3
                    int track3Length = recvData[offset++];
                    if (track3Length < 0)
                        track3Length += 256;

                    // Encrypted tracks form one block covering all three lengths, rounded up to a
                    // multiple of 8; lengths 0, 37 and 0 give a 40-byte block shown as hex.
                    if ((TransData.encryptedMode & (byte) 0x80) == (byte) 0x80) {
                        // 已加密，长度为8的整数倍
                        int encryptedTrackLength = ((track1Length + track2Length
                                + track3Length + 7) / 8) * 8;
                        if (encryptedTrackLength + offset > recvData.length)
                            return dispTextString + "data out of range\n";
                        byte[] track = new byte[encryptedTrackLength];
                        System.arraycopy(recvData, offset, track, 0,
                                track.length);
                        offset += track.length;
                        dispTextString += "encrypted track data:"
                                + Util.BytesToString(track) + "\n";
                    } else {
                        // Plain tracks are consumed in the order 1, 2, 3, and a zero length skips
                        // that track without moving offset.
                        if (track1Length != 0) {
                            if (track1Length + offset > recvData.length)
                                return dispTextString + "data out of range\n";
                            byte[] track1 = new byte[track1Length];
                            System.arraycopy(recvData, offset, track1, 0,
                                    track1.length);
                            offset += track1.length;
                            String track1String = new String(track1);
                            dispTextString += "track1:" + track1String + "\n";
                        }

                        if (track2Length != 0) {
                            if (track2Length + offset > recvData.length)
                                return dispTextString + "data out of range\n";
                            byte[] track2 = new byte[track2Length];
                            System.arraycopy(recvData, offset, track2, 0,
                                    track2.length);
                            offset += track2.length;
                            String track2String = new String(track2);
                            dispTextString += "track2:" + track2String + "\n";
                        }

                        if (track3Length != 0) {
                            if (track3Length + offset > recvData.length)
                                return dispTextString + "data out of range\n";
                            byte[] track3 = new byte[track3Length];
                            System.arraycopy(recvData, offset, track3, 0,
                                    track3.length);
                            offset += track3.length;
                            String track3String = new String(track3);
                            dispTextString += "track3:" + track3String + "\n";
                        }
                    }
                    //姓名
                    int ownerNameLength = recvData[offset++];
                    if (ownerNameLength < 0)
                        ownerNameLength += 256;
                    if (ownerNameLength != 0) {
                        if (ownerNameLength + offset > recvData.length)
                            return dispTextString + "data out of range\n";
                        byte[] ownerName = new byte[ownerNameLength];
                        System.arraycopy(recvData, offset, ownerName, 0, ownerName.length);
                        offset += ownerName.length;
                        String ownerNameString = new String(ownerName);
                        dispTextString += "owner's name:" + ownerNameString + "\n";
                    }
                    //卡号
                    int cardNumberLength = recvData[offset++];
                    if (cardNumberLength < 0)
                        cardNumberLength += 256;
                    if (cardNumberLength != 0) {
                        if (cardNumberLength + offset > recvData.length)
                            return dispTextString + "data out of range\n";
                        byte[] cardNumber = new byte[cardNumberLength];
                        System.arraycopy(recvData, offset, cardNumber, 0, cardNumber.length);
                        offset += cardNumber.length;
                        String cardNumberString = new String(cardNumber);
                        dispTextString += "card number:" + cardNumberString + "\n";
                    }
                    // Magnetic replies stop here; only the two IC card types fall through to the
                    // result and TLV parsing below.
                    return dispTextString;
                } else if (cardType == 1) {
                    dispTextString += "is contact ic card" + "\n";
                } else if (cardType == 2) {
                    dispTextString += "is contactless ic card" + "\n";
                } else {
                    dispTextString += "unknown card type" + "\n";
                    return dispTextString;
                }


                // The result is read from a fixed index rather than offset, because IC replies
                // carry only the card type before it; for example, 02 02 is a contactless card
                // with an online request.
                byte result = recvData[1];
                if (result == 0x02) {
                    dispTextString += "online request" + "\n";
                } else if (result == 0x01) {
                    dispTextString += "transaction refuse" + "\n";
                } else if (result == 0x03) {
                    dispTextString += "request ofline visa (approve)" + "\n";
                } else {
                    dispTextString += "unknown transaction result";
                    return dispTextString;
                }
                // arr is {0x00, result}; the string PMEngine.bytesToHex returns for it, minus its
                // first two characters, is passed to PMEngine.setAnswer for each of the three
                // known result codes.
                byte[] arr = new byte[2];
                arr[1] = result;
                PMEngine.setAnswer(PMEngine.bytesToHex(arr).substring(2));
                // The TLV length comes from bytes 2 and 3 through Util.getInteger, and the TLV
                // data begins at byte 4.
                int tlvDataLength = Util.getInteger(recvData[2], recvData[3]);

                // TLV encryption is flagged by bit 0x40, not the 0x80 bit used for tracks;
                // encrypted data is padded to a multiple of 8, so a length of 13 reads 16 bytes.
                if ((TransData.encryptedMode & 0x40) == 0x40) {
                    int encryptedTlvDataLength = ((tlvDataLength + 7) / 8) * 8;
                    if (encryptedTlvDataLength < 0 || 4 + encryptedTlvDataLength > recvData.length)
                        return dispTextString + "data out of range\n";
                    byte[] encryptedTlvData = Util.subbytes(recvData, 4, encryptedTlvDataLength);
                    dispTextString += "encrypted ic data:" + Util.BytesToString(encryptedTlvData);
                } else {
                    if (tlvDataLength < 0 || 4 + tlvDataLength > recvData.length)
                        return dispTextString + "data out of range\n";
                    String tlvDataString = Util.BytesToString(Util.subbytes(recvData, 4, tlvDataLength));
                    // Plain TLV bytes go through hex text into TlvUtils, and each parsed tag and
                    // value is appended on its own line.
                    List<Tlv> tlvList = TlvUtils.builderTlvList(tlvDataString);
                    for (Tlv tlvData : tlvList) {
                        dispTextString += "tag = " + tlvData.getTag() + " ";
                        dispTextString += "value = " + tlvData.getValue() + "\n";
                    }
                }

            } else if (subCmdString.equals("Step2")) {
                // Step2 has no card type or result byte: the reply starts with the two-byte TLV
                // length, and the data follows from byte 2 under the same encryption and bounds
                // rules as Step1.
                int len = Util.getInteger(recvData[0], recvData[1]);
                if ((TransData.encryptedMode & 0x40) == 0x40) {
                    int encryptedTlvDataLength = ((len + 7) / 8) * 8;
                    if (encryptedTlvDataLength < 0 || 2 + encryptedTlvDataLength > recvData.length)
                        return dispTextString + "data out of range\n";
                    byte[] encryptedTlvData = Util.subbytes(recvData, 2, encryptedTlvDataLength);
                    dispTextString += "encrypted ic data:" + Util.BytesToString(encryptedTlvData);
                } else {
                    if (len < 0 || 2 + len > recvData.length)
                        return dispTextString + "data out of range\n";
                    String tlvDataString = Util.BytesToString(Util.subbytes(recvData, 2, len));
                    List<Tlv> tlvList = TlvUtils.builderTlvList(tlvDataString);
                    for (Tlv tlvData : tlvList) {
                        dispTextString += "tag = " + tlvData.getTag() + " ";
                        dispTextString += "value = " + tlvData.getValue() + "\n";
                    }
                }
            } else if (subCmdString.equals("Step3")) {
                // Step3 puts the result first (0x00 approve, 0x01 refuse), then a two-byte length
                // at bytes 1 and 2 and TLV data from byte 3; an unknown result stops before the
                // length is read.
                byte result = recvData[0];
                if (result == 0x00) {
                    dispTextString += "transaction approve" + "\n";
                } else if (result == 0x01) {
                    dispTextString += "transaction refuse";
                } else {
                    dispTextString += "unknown transaction result";
                    return dispTextString;
                }
                int len = Util.getInteger(recvData[1], recvData[2]);
                if ((TransData.encryptedMode & 0x40) == 0x40) {
                    int encryptedTlvDataLength = ((len + 7) / 8) * 8;
                    if (encryptedTlvDataLength < 0 || 3 + encryptedTlvDataLength > recvData.length)
                        return dispTextString + "data out of range\n";
                    byte[] encryptedTlvData = Util.subbytes(recvData, 3, encryptedTlvDataLength);
                    dispTextString += "encrypted ic data:" + Util.BytesToString(encryptedTlvData);
                } else {
                    if (len < 0 || 3 + len > recvData.length)
                        return dispTextString + "data out of range\n";
                    String tlvDataString = Util.BytesToString(Util.subbytes(recvData, 3, len));
                    List<Tlv> tlvList = TlvUtils.builderTlvList(tlvDataString);
                    for (Tlv tlvData : tlvList) {
                        dispTextString += "tag = " + tlvData.getTag() + " ";
                        dispTextString += "value = " + tlvData.getValue() + "\n";
                    }
                }
            }
        } else if (mainCmdString.equals("Get Pin")) {
            // Encrypted PIN data is shown as hex, and unencrypted data is decoded as text with the
            // platform default charset; any other sub command adds nothing after the raw hex line.
            if (subCmdString.equals("Encrypted")) {
                dispTextString += "encrypted pin data:"
                        + Util.BytesToString(recvData);
            } else if (subCmdString.equals("Not Encrypt")) {
                dispTextString += "pin data:" + new String(recvData);
            }
        } else if (mainCmdString.equals("Get Device Name")) {
            dispTextString += "device name:" + new String(recvData);
        } else if (mainCmdString.equals("Get Device Firmware Version")) {
            dispTextString += "device firmware version:" + new String(recvData);
        } else if (mainCmdString.equals("Get Device SN")) {
            dispTextString += "device sn:" + new String(recvData);
        } else if (mainCmdString.equals("Get Safe Code")) {
            dispTextString += "encrypted safe code:" + Util.BytesToString(recvData);
        } else if (mainCmdString.equals("Get Card Info")) {
            // Card info uses DataParse's single-track layout, which also carries an expiry date.
            dispTextString += DataParse.parseCardData(recvData);
        }
        return dispTextString;
    }


    /**
     * Copies only when the reply has at least 16 bytes, and then only its first 16; shorter or
     * null replies leave the previous random number in place, and randomNum itself is never
     * resized.
     */
    public void saveRandomNum(byte[] data) {
        if (randomNum != null && data != null && data.length >= 16)
            System.arraycopy(data, 0, randomNum, 0, 16);
    }
}
