/*
 * Reads an ePassport chip over NFC. It opens an IsoDep link, selects the applet, and authenticates
 * with a BACKey built from nfcParams. It then reads EF.COM to learn which data groups exist and
 * runs active authentication when DG15 is listed. Finally it reads DG1, DG2, DG11 and DG12 when
 * present, and the SOD. Each counted file read reports a running total to updateProgress, and
 * absent optional groups come back as empty arrays.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.SecureRandom
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG15File

class SenIdReader {

    /**
     * Source of the 8-byte active-authentication challenge.
     */
    private val random = SecureRandom()

    @Throws(
        BACAuthenticationException::class,
        ChipValidationFailedException::class,
        IOException::class,
        CardServiceException::class
    )
    fun readPassport(tag: Tag, nfcParams: Array<String>, updateProgress: (Int) -> Unit): SenIdData {
        // nfcParams needs at least three entries, else ArrayIndexOutOfBoundsException before the
        // tag is touched.
        val bacKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])

        val isoDep = IsoDep.get(tag)
        // The timeout is in milliseconds, so each exchange may take up to 10 seconds.
        isoDep.timeout = 10000
        // use closes the IsoDep when the block exits, whether it returns or throws.
        return isoDep.use {
            val service = PassportService(CardService.getInstance(isoDep), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, true, true)
            // EF.COM is not counted, so the final total is 3 to 6: for example, a chip listing
            // DG11 and DG15 reports 1 through 5.
            var readCount = 0
            service.open()
            try {
                // The counter goes up only after a whole file has been read.
                fun readDg(fid: Short): ByteArray {
                    val bytes = service.getInputStream(fid, 224).use { StreamUtils.toByteArray(it) }
                    updateProgress(++readCount)
                    return bytes
                }

                service.sendSelectApplet(false)
                try {
                    service.doBAC(bacKey)
                } catch (e: CardServiceProtocolException) {
                    val sw = e.sw
                    // Only these status words become BACAuthenticationException; an sw of
                    // -1 never does, and every other failure is rethrown unchanged.
                    if (sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                        throw BACAuthenticationException(e)
                    } else {
                        throw e
                    }
                }
                // The tag list in EF.COM decides which of DG11, DG12 and DG15 are read.
                val com = service.getInputStream(PassportService.EF_COM, 224).use { COMFile(it) }
                val tagPresenceList = com.tagList.map { LDSFileUtil.lookupDataGroupNumberByTag(it) }
                // Stays empty when DG15 is absent, so SenIdData then carries an empty DG15.
                var dg15Bytes = ByteArray(0)
                // Active authentication is only possible when the chip provides DG15
                if (tagPresenceList.contains(15)) {
                    dg15Bytes = service.getInputStream(PassportService.EF_DG15, 224).use { StreamUtils.toByteArray(it) }
                    val dg15 = DG15File(ByteArrayInputStream(dg15Bytes))
                    updateProgress(++readCount)

                    val challenge = ByteArray(8)
                    random.nextBytes(challenge)
                    // The response is checked below with PassportSignatures, using DG15's public
                    // key, rather than inside doAA.
                    val response = service.doAA(null, null, null, challenge)
                    val algorithm = PassportSignatures.activeAuthenticationAlgorithm(service, tagPresenceList, dg15.publicKey)
                    if (!PassportSignatures.verify(dg15.publicKey, algorithm, response.challenge, response.response)) {
                        // A failed check aborts the read before DG1 or any later file is fetched.
                        throw ChipValidationFailedException("Chip verification failed")
                    }
                }

                val dg1Bytes = readDg(PassportService.EF_DG1)
                val dg2Bytes = readDg(PassportService.EF_DG2)

                val dg11Bytes = if (tagPresenceList.contains(11)) {
                    readDg(PassportService.EF_DG11)
                } else {
                    ByteArray(0)
                }
                val dg12Bytes = if (tagPresenceList.contains(12)) {
                    readDg(PassportService.EF_DG12)
                } else {
                    ByteArray(0)
                }
                val sodBytes = readDg(PassportService.EF_SOD)

                // Returning here runs the finally block first, closing the service before use
                // closes the IsoDep.
                return SenIdData(
                    sodBytes,
                    dg1Bytes,
                    dg2Bytes,
                    dg11Bytes,
                    dg12Bytes,
                    dg15Bytes
                )
            } finally {
                // Close errors are swallowed so they never replace the returned data or the
                // exception already in flight.
                try {
                    service.close()
                } catch (ignored: Exception) { }
            }
        }
    }
}
