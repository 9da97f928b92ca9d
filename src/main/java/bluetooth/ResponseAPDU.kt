/*
 * Holds a response APDU: byLr data bytes in strData plus status bytes SW1 and SW2.
 */
package bluetooth

class ResponseAPDU {
    @JvmField
    var byLr = 0
    @JvmField
    var bySW1: Byte = 0
    @JvmField
    var bySW2: Byte = 0
    @JvmField
    var strData = ByteArray(2048)
}
