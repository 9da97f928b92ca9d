/*
 * Holds the parts of a command APDU that APDUHelper.PackCommandAPDU serialises. byCase selects
 * which of Lc, data and Le are written.
 */
package bluetooth

import org.joou.payme.UByte

class CommandAPDU {
    @JvmField
    var byCLA: UByte? = null
    @JvmField
    var byINS: UByte? = null
    @JvmField
    var byP1: UByte? = null
    @JvmField
    var byP2: UByte? = null
    @JvmField
    var strData = arrayOfNulls<UByte>(2048)
    @JvmField
    var byLc = arrayOfNulls<UByte>(2)
    @JvmField
    var byLe = arrayOfNulls<UByte>(2)
    @JvmField
    var byCase: CommandCaseEnum? = null

    enum class CommandCaseEnum {
        CASE_1,
        CASE_2,
        CASE_3,
        CASE_4
    }

    /**
     * Lc and Le start at zero, so PackCommandAPDU can read Lc without a null.
     */
    init {
        byLc[0] = UByte.valueOf(0)
        byLc[1] = UByte.valueOf(0)
        byLe[0] = UByte.valueOf(0)
        byLe[1] = UByte.valueOf(0)
    }
}
