package app.identity

import java.security.MessageDigest
import org.jmrtd.BACKeySpec

/**
 * The basic access protection key of an ISO/IEC 18013 driving licence, from the one line of its
 * MRZ: the key seed is the first 16 bytes of the SHA-1 of the line without its first character
 * and its final check digit. The line has no document number and dates apart.
 */
class BacKey(private val mrz: String) : BACKeySpec {
    override fun getKey(): ByteArray =
        MessageDigest.getInstance("SHA-1").digest(mrz.substring(1, mrz.length - 1).toByteArray(Charsets.US_ASCII)).copyOf(16)

    override fun getAlgorithm() = "BAC"

    override fun getDocumentNumber(): String? = null

    override fun getDateOfBirth(): String? = null

    override fun getDateOfExpiry(): String? = null
}
