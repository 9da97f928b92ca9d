/*
 * Turns a command byte array into one or more text frames and puts them on the message queue. Each
 * frame is a number byte, a length byte, the data and a two-byte CRC. That is Base64-encoded and
 * wrapped between start and end marker bytes. A command longer than frameBodyMaxLength (180 by
 * default) is first split into numbered chunks.
 */
package ru.fenvavo.util.d200lib.messaging;

import android.util.Base64;
import android.util.Log;

import ru.fenvavo.util.d200lib.enums.D200SpecialSymbol;
import ru.fenvavo.util.d200lib.util.ByteUtils;
import ru.fenvavo.util.d200lib.util.Crc16;
import ru.fenvavo.util.d200lib.util.StringUtils;

public class MessagePreparer {

    private static final byte[] START_OF_FRAME = new byte[]{
        D200SpecialSymbol.STX.getCode(),
        D200SpecialSymbol.NEW_PROTOCOL_MARK.getCode()
    };

    private static final byte[] END_OF_FRAME = new byte[]{
        D200SpecialSymbol.ETX.getCode()
    };

    static final byte START_OF_SINGLE_FRAME_DATA = 0;

    private final MessageQueue<String> messageQueue;

    private int frameBodyMaxLength = 180;

    public MessagePreparer(MessageQueue<String> messageQueue) {
        this.messageQueue = messageQueue;
    }

    void setFrameBodyMaxLength(int frameBodyMaxLength) {
        this.frameBodyMaxLength = frameBodyMaxLength;
    }

    public void prepareMessage(byte[] commandMessage) {
        // A command of frameBodyMaxLength bytes or fewer goes out as one frame numbered 0.
        if (commandMessage.length > frameBodyMaxLength) {
            messageQueue.addMessages(prepareFrames(commandMessage));
        } else {
            messageQueue.addMessage(prepareSingleFrame(START_OF_SINGLE_FRAME_DATA, commandMessage));
        }
    }

    String[] prepareFrames(final byte[] framesData) {
        // With 400 bytes and a 180-byte limit this gives 3 frames of 180, 180 and 40 bytes.
        int framesCount = (framesData.length / frameBodyMaxLength) + 1;

        String[] frames = new String[framesCount];

        // Non-final frames count up from -128 (0x80). The last frame clears the high bit and adds
        // 1, so 3 frames are numbered 0x80, 0x81 and 0x03.
        byte frameNumber = Byte.MIN_VALUE;

        for(int i = 0; i < framesCount; i++) {
            final byte[] frameData;
            if(i < framesCount - 1) {
                frameData = new byte[frameBodyMaxLength];
                System.arraycopy(framesData, i * frameBodyMaxLength, frameData, 0, frameBodyMaxLength);
                frames[i] = prepareSingleFrame(frameNumber, frameData);
                frameNumber = (byte) (frameNumber + 1);
            } else {
                frameData = new byte[framesData.length - (i * frameBodyMaxLength)];
                System.arraycopy(framesData, i * frameBodyMaxLength, frameData, 0, frameData.length);
                frameNumber = (byte) ((frameNumber & 0x7F) + 1);
                frames[i] = prepareSingleFrame(frameNumber, frameData);
            }
        }

        return frames;
    }

    String prepareSingleFrame(final byte frameNumber, final byte[] frameData) {
        // Only the low 8 bits of the length are kept, so a frame body must stay at 255 bytes or
        // fewer.
        final byte[] frameBodyLength = new byte[]{(byte) (frameData.length & 255)};

        byte[] frameBytes = ByteUtils.concat(
            new byte[]{frameNumber},
            frameBodyLength,
            frameData
        );
        Log.i("D200", "Send hex data: " + StringUtils.byteArrayToHexString(frameBytes));

        // The CRC covers number, length and data, not the marker bytes.
        byte[] crc = Crc16.calculateAsBytes(frameBytes);
        byte[] fullFrame = ByteUtils.concat(frameBytes, crc);
        Log.d("D200", "Send hex data: " + StringUtils.byteArrayToHexString(fullFrame));

        String base64EncodedData = Base64.encodeToString(fullFrame, Base64.NO_WRAP);

        // The marker bytes are turned into text with the platform default charset.
        return new String(START_OF_FRAME) + base64EncodedData + new String(END_OF_FRAME);
    }

}
