/*
 * Copies a list of unsigned bytes into a ByteArray of the same length, one element at a time.
 */
package bluetooth

import org.joou.payme.UByte

object ArrayHelpers {
    @JvmStatic
    fun ByteListToArray(source: ArrayList<UByte?>): ByteArray {
        val result = ByteArray(source.size)
        run {
            var dbCounter = 0
            val dbEnd = result.size
            while (dbCounter < dbEnd) {
                // A null entry throws NullPointerException.
                result[dbCounter] = source[dbCounter]!!.toByte()
                ++dbCounter
            }
        }
        return result
    }
}
