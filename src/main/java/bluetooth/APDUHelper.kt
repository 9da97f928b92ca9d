/*
 * Turns command and response APDU objects into flat byte arrays. PackCommandAPDU writes the four
 * header bytes, adds Lc, data and Le as the command case requires, then converts the list with
 * ArrayHelpers.ByteListToArray. PackResponseAPDU copies byLr data bytes and appends SW1 and SW2.
 */
package bluetooth

import org.joou.payme.UByte

class APDUHelper {
    fun PackCommandAPDU(capdu: CommandAPDU): ByteArray? {
        val bstrCommandAPDU = ArrayList<UByte?>()
        bstrCommandAPDU.add(capdu.byCLA)
        bstrCommandAPDU.add(capdu.byINS)
        bstrCommandAPDU.add(capdu.byP1)
        bstrCommandAPDU.add(capdu.byP2)
        // Lc is read as a big-endian 16-bit count, so Lc {0x01, 0x02} gives 1*256 + 2 = 258 data
        // bytes. Both Lc entries must be non-null. It is computed in every case but used only by
        // cases 3 and 4.
        val wData = capdu.byLc[0]!!.toInt() * 256 + capdu.byLc[1]!!.toInt()
        // A null byCase falls to the else branch and returns null.
        when (capdu.byCase) {
            CommandAPDU.CommandCaseEnum.CASE_1 -> {
            }

            // Case 2 adds only the two Le bytes, with no Lc or data.
            CommandAPDU.CommandCaseEnum.CASE_2 -> for (dbCounter in 0..1) {
                bstrCommandAPDU.add(capdu.byLe[dbCounter])
            }

            CommandAPDU.CommandCaseEnum.CASE_3 -> {
                for (dbCounter in 0..1) {
                    bstrCommandAPDU.add(capdu.byLc[dbCounter])
                }
                for (dbCounter in 0 until wData) {
                    bstrCommandAPDU.add(capdu.strData[dbCounter])
                }
            }

            CommandAPDU.CommandCaseEnum.CASE_4 -> {
                for (dbCounter in 0..1) {
                    bstrCommandAPDU.add(capdu.byLc[dbCounter])
                }
                for (dbCounter in 0 until wData) {
                    bstrCommandAPDU.add(capdu.strData[dbCounter])
                }
                for (dbCounter in 0..1) {
                    bstrCommandAPDU.add(capdu.byLe[dbCounter])
                }
            }

            else -> return null
        }
        return ArrayHelpers.ByteListToArray(bstrCommandAPDU)
    }

    fun PackResponseAPDU(rapdu: ResponseAPDU): ByteArray {
        // The result is byLr + 2 long. byLr must be between 0 and strData's 2048, or arraycopy
        // throws.
        val bstrResponseAPDU = ByteArray(rapdu.byLr + 2)
        System.arraycopy(rapdu.strData, 0, bstrResponseAPDU, 0, rapdu.byLr)
        bstrResponseAPDU[rapdu.byLr + 0] = rapdu.bySW1
        bstrResponseAPDU[rapdu.byLr + 1] = rapdu.bySW2
        return bstrResponseAPDU
    }
}
