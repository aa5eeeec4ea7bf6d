/*
 * Reads an identity document chip over NFC and returns its raw data groups and security object.
 * After selecting the applet and running Basic Access Control, it reads the COM file to learn
 * which data groups exist. If DG15 is listed, Active Authentication with DG15's public key must
 * pass before DG1, DG2, the optional DG11 and DG12, and the SOD are read. Each file read bumps a
 * counter that is sent to updateProgress.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG15File
import java.io.IOException
import java.security.SecureRandom

class DzaIdReader {
    /**
     * Source of the Active Authentication challenges, so each challenge is unpredictable and an
     * old chip signature cannot be replayed.
     */
    private val random = SecureRandom()

    @Throws(
        BACAuthenticationException::class,
        ChipValidationFailedException::class,
        IOException::class,
        CardServiceException::class
    )
    /**
     * nfcParams needs at least three entries, used in order as the BACKey's document number, date
     * of birth and date of expiry; fewer throws ArrayIndexOutOfBoundsException before the tag is
     * used. For example, a chip listing only DG1, DG2 and DG11 makes updateProgress receive 1, 2
     * and 3, then 4 for the SOD.
     */
    fun readPassport(
        tag: Tag,
        nfcParams: Array<String>,
        updateProgress: (Int) -> Unit
    ): DzaIdData {
        val bacKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])

        val isoDep = IsoDep.get(tag)
        // Ten-second limit per exchange with the chip; large files such as DG2 are read over many
        // exchanges.
        isoDep.timeout = 10000

        return isoDep.use { isoDep ->
            val service = PassportService(
                CardService.getInstance(isoDep),
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                224, true, true
            )
            // Counts the data groups read so far
            var progress = 0
            service.open()

            try {
                service.sendSelectApplet(false)

                try {
                    service.doBAC(bacKey)
                } catch(e: CardServiceProtocolException) {
                   // access denied
                   if (e.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || e.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                    // Either status word means the chip rejected the key built from nfcParams, so
                    // callers get a distinct exception; other protocol errors propagate unchanged.
                    throw BACAuthenticationException(e)
                   }
                    throw e
                }

                val comFile = service.getInputStream(PassportService.EF_COM, 224).use {
                    COMFile(it)
                }

                // Tags become data group numbers so that the optional groups below can be tested
                // by number.
                val selectedDGList = comFile.tagList.map { tag -> 
                    LDSFileUtil.lookupDataGroupNumberByTag(tag) 
                }

                // Groups the chip does not list stay as empty arrays, never null, in the returned
                // DzaIdData.
                var dg15Data = ByteArray(0)
                if (selectedDGList.contains(15)) {
                    dg15Data = service.getInputStream(PassportService.EF_DG15, 224).use {
                        StreamUtils.toByteArray(it)
                    }
                    // DG15 is parsed from the saved bytes rather than read again, so the raw bytes
                    // still go into the result.
                    val dg15 = dg15Data.inputStream().use {
                        val file = DG15File(it)
                        updateProgress(++progress)
                        file
                    }
                    val challenge = ByteArray(8)
                    random.nextBytes(challenge)

                    val aaResponse = service.doAA(null, null, null, challenge)
                    val algorithm = PassportSignatures.activeAuthenticationAlgorithm(service, selectedDGList, dg15.publicKey)
                    val isValid = PassportSignatures.verify(dg15.publicKey, algorithm, aaResponse.challenge, aaResponse.response)
                    // A false result means the chip did not prove it holds the key matching DG15,
                    // so nothing further is read.
                    if (!isValid) {
                        throw ChipValidationFailedException("Chip verification failed")
                    }
                }

                val dg1Data = service.getInputStream(PassportService.EF_DG1, 224).use {
                    val bytes = StreamUtils.toByteArray(it)
                    updateProgress(++progress)
                    bytes
                }

                val dg2Data = service.getInputStream(PassportService.EF_DG2, 224).use {
                    val bytes = StreamUtils.toByteArray(it)
                    updateProgress(++progress)
                    bytes
                }

                var dg11Data = ByteArray(0)
                if (selectedDGList.contains(11)) {
                    dg11Data = service.getInputStream(PassportService.EF_DG11, 224).use {
                        val bytes = StreamUtils.toByteArray(it)
                        updateProgress(++progress)
                        bytes
                    }
                }

                var dg12Data = ByteArray(0)
                if (selectedDGList.contains(12)) {
                    dg12Data = service.getInputStream(PassportService.EF_DG12, 224).use {
                        val bytes = StreamUtils.toByteArray(it)
                        updateProgress(++progress)
                        bytes
                    }
                }

                val sodData = service.getInputStream(PassportService.EF_SOD, 224).use {
                    val bytes = StreamUtils.toByteArray(it)
                    updateProgress(++progress)
                    bytes
                }

                DzaIdData(sodData, dg1Data, dg2Data, dg11Data, dg12Data, dg15Data)

            } finally {
                try {
                    // Close failures are swallowed so they never replace the returned data or an
                    // exception already in flight.
                    service.close()
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }
}
