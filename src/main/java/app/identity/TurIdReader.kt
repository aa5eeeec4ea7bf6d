/*
 * Reads the data groups of an ICAO travel-document chip over NFC with JMRTD and returns their raw
 * bytes. readPassport runs BAC with a key built from nfcParams, then reads EF.COM to learn which
 * data groups exist. When DG15 is present it checks the chip with active authentication. It then
 * reads DG1, DG2, optional DG11 and DG12, and the SOD. Each file read bumps a counter that is
 * passed to the progress callback, and the card service is closed however the read ends.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import io.talbevo.sdk.reader.tur.id.view.NfcProgressCallback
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

class TurIdReader {

    val random = SecureRandom()

    @Throws(
        BACAuthenticationException::class,
        ChipValidationFailedException::class,
        IOException::class,
        CardServiceException::class
    )
    fun readPassport(tag: Tag, nfcParams: Array<String>, updateProgress: NfcProgressCallback): TurIdData {
        // nfcParams needs at least three entries, passed to BACKey in its document number, date of
        // birth, date of expiry order.
        val bacKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])
        val isoDep = IsoDep.get(tag)
        // IsoDep timeouts are in milliseconds, so each exchange may take up to ten seconds.
        isoDep.timeout = 10 * 1000
        return isoDep.use {
            val idService = PassportService(
                CardService.getInstance(it),
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                224,
                true,
                true
            )
            // Counts files read for progress: DG1, DG2 and SOD always, plus DG15, DG11 and DG12
            // when listed, so 3 to 6 calls. For a chip listing 15 and 11, DG15 reports 1, DG1 2,
            // DG2 3, DG11 4 and SOD 5.
            var counter = 0
            idService.open()
            try {
                idService.sendSelectApplet(false)
                try {
                    // BAC has to succeed before any file read, because the reads below rely on the
                    // session it sets up.
                    idService.doBAC(bacKey)
                } catch (e: CardServiceProtocolException) {
                    // The chip rejected the access keys derived from the document data
                    if (e.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || e.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                        // Only the status words 0x6985 and 0x6982 count as rejected keys.
                        throw BACAuthenticationException(e)
                    }
                    // Any other status word is rethrown unchanged.
                    throw e
                }
                val comFile = idService.getInputStream(PassportService.EF_COM, 224).use {
                    COMFile(it)
                }
                // EF.COM lists tags; mapping them to data group numbers lets the optional reads
                // below test for 15, 11 and 12.
                val supportedDataGroups = comFile.tagList.map { LDSFileUtil.lookupDataGroupNumberByTag(it) }
                // An absent optional group stays an empty array in the result, not null.
                var dg15Bytes = byteArrayOf()
                if (supportedDataGroups.contains(15)) {
                    // DG15
                    dg15Bytes = idService.getInputStream(PassportService.EF_DG15, 224).use { StreamUtils.toByteArray(it) }
                    // DG15 is parsed from the bytes already read, so the same raw bytes also go
                    // into the result.
                    val dg15 = dg15Bytes.inputStream().use { DG15File(it) }.also {
                        updateProgress.invoke(++counter)
                    }

                    // Active authentication: the chip signs a random challenge with the key from DG15
                    val bytes = ByteArray(8)
                    random.nextBytes(bytes)
                    val result = idService.doAA(null, null, null, bytes)
                    val algorithm = PassportSignatures.activeAuthenticationAlgorithm(idService, supportedDataGroups, dg15.publicKey)
                    // A failed signature check throws before DG1 is read, so no data comes back
                    // from a chip that fails verification.
                    if (!PassportSignatures.verify(dg15.publicKey, algorithm, result.challenge, result.response))
                        throw ChipValidationFailedException("Chip verification failed")
                }

                // DG1
                val dg1Bytes = idService.getInputStream(PassportService.EF_DG1, 224).use { StreamUtils.toByteArray(it) }.also {
                    updateProgress.invoke(++counter)
                }
                val dg2Bytes = idService.getInputStream(PassportService.EF_DG2, 224).use { StreamUtils.toByteArray(it) }.also {
                    updateProgress.invoke(++counter)
                }
                var dg11Bytes = byteArrayOf()
                if (supportedDataGroups.contains(11))
                    dg11Bytes = idService.getInputStream(PassportService.EF_DG11, 224).use { StreamUtils.toByteArray(it) }.also {
                        updateProgress.invoke(++counter)
                    }
                var dg12Bytes = byteArrayOf()
                if (supportedDataGroups.contains(12))
                    dg12Bytes = idService.getInputStream(PassportService.EF_DG12, 224).use { StreamUtils.toByteArray(it) }.also {
                        updateProgress.invoke(++counter)
                    }
                val sodBytes = idService.getInputStream(PassportService.EF_SOD, 224).use { StreamUtils.toByteArray(it) }.also {
                    updateProgress.invoke(++counter)
                }
                TurIdData(
                    sodFile = sodBytes,
                    dG1File = dg1Bytes,
                    dG2File = dg2Bytes,
                    dG11File = dg11Bytes,
                    dG12File = dg12Bytes,
                    dG15File = dg15Bytes
                )
            } finally {
                // Errors from close are swallowed so they cannot replace the returned data or an
                // exception already thrown.
                try {
                    idService.close()
                } catch (e: Exception) { }
            }
        }
    }

}
