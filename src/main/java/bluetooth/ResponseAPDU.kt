package bluetooth

class ResponseAPDU {
    /**
     * Count of valid bytes in strData. It must stay within 0..2048.
     */
    var byLr = 0
    var bySW1: Byte = 0
    var bySW2: Byte = 0
    var strData = ByteArray(2048)
}
