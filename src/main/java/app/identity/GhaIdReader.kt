/*
 * Reads an electronic passport or ID chip over NFC with JMRTD and returns the raw bytes of its
 * security object and data groups. readPassport opens the card, runs BAC with the three access
 * strings and reads EF.COM to learn which data groups exist. When DG14 is listed, it runs
 * doChipAuthentication before reading anything else. DG1, DG2 and the SOD are always read, while
 * DG11 and DG12 are read only when listed, and updateProgress receives a running count after each
 * file is read.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import java.io.ByteArrayInputStream
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PassportService
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.protocol.EACCAResult

/**
 * Runs chip authentication with the first public key from DG14 that has a matching
 * chip authentication info. Returns null when no pair matches.
 */
fun PassportService.doChipAuthentication(dg14: DG14File): EACCAResult? {
    val caInfos = dg14.securityInfos.filterIsInstance(ChipAuthenticationInfo::class.java)
    dg14.securityInfos.filterIsInstance(ChipAuthenticationPublicKeyInfo::class.java).forEach { pkInfo ->
        val caInfo = caInfos.firstOrNull { pkInfo.keyId == null || pkInfo.keyId == it.keyId }
        if (caInfo != null)
            // Returns on the first matching pair, so later keys are never tried.
            return doEACCA(
                pkInfo.keyId,
                caInfo.objectIdentifier,
                pkInfo.objectIdentifier,
                pkInfo.subjectPublicKey
            )
    }
    return null
}

internal fun readPassport(tag : Tag, nfcParams: Array<String>, updateProgress : (Int) -> Unit) : IdFileBundle {
    // JMRTD takes these as document number, date of birth and date of expiry; an array with fewer
    // than three entries throws here.
    val bacKey: BACKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])
    val isoDep = IsoDep.get(tag)
    isoDep.timeout = 10000
    // use closes the IsoDep connection on return and on any exception.
    isoDep.use {
        val cardService = CardService.getInstance(isoDep)
        val passportService = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, true, true)
        try {
            var index = 0
            passportService.open()
            passportService.sendSelectApplet(false)
            try {
                passportService.doBAC(bacKey)
            } catch (e: CardServiceProtocolException) {
                // Status words 0x6985 / 0x6982 mean the BAC key was rejected
                if (e.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || e.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) throw BACAuthenticationException(e)
                // Other protocol errors propagate unchanged.
                throw e
            }
            var com : COMFile
            passportService.getInputStream(PassportService.EF_COM, PassportService.DEFAULT_MAX_BLOCKSIZE).use { comStream ->
                com = COMFile(comStream)
            }
            // EF.COM tags are mapped to data group numbers; only the optional reads below consult
            // this list.
            val datagroups = ArrayList<Int>().apply {
                for(x in com.tagList) this.add(LDSFileUtil.lookupDataGroupNumberByTag(x))
            }

            var dg14Bytes = ByteArray(0)
            if(datagroups.contains(14)){
                passportService.getInputStream(
                    PassportService.EF_DG14,
                    PassportService.DEFAULT_MAX_BLOCKSIZE
                ).use { dg14InputStream ->
                    dg14Bytes = StreamUtils.toByteArray(dg14InputStream)
                }
                // DG14 is parsed from a buffered copy so that the raw bytes can still go into the
                // bundle.
                val dg14File = ByteArrayInputStream(dg14Bytes).use {
                    DG14File(it).also { updateProgress.invoke(++index) }
                }
                // Both a null result and a card error become ChipValidationFailedException, which
                // ends the read before DG1.
                try {
                    passportService.doChipAuthentication(dg14File) ?: throw ChipValidationFailedException("Chip verification failed")
                } catch (e: CardServiceException) {
                    throw ChipValidationFailedException("Chip verification failed")
                }
            }

            var dg1 : ByteArray
            passportService.getInputStream(PassportService.EF_DG1, PassportService.DEFAULT_MAX_BLOCKSIZE).use { dg1InputStream ->
                dg1 = StreamUtils.toByteArray(dg1InputStream)
                // Progress count example: with DG14, DG11 and DG12 listed, the calls report 1
                // through 6; with none of them listed, DG1 reports 1, DG2 reports 2 and SOD
                // reports 3.
                updateProgress.invoke(++index)
            }

            var dg2 : ByteArray
            passportService.getInputStream(PassportService.EF_DG2, PassportService.DEFAULT_MAX_BLOCKSIZE).use { dg2InputStream ->
                dg2 = StreamUtils.toByteArray(dg2InputStream)
                updateProgress.invoke(++index)
            }

            // Stays empty when DG11 is not listed, and that empty array goes into the bundle; DG12
            // below works the same way.
            var dg11Bytes = ByteArray(0)
            if (datagroups.contains(11)) {
                passportService.getInputStream(PassportService.EF_DG11, PassportService.DEFAULT_MAX_BLOCKSIZE).use { dg11InputStream ->
                    dg11Bytes = StreamUtils.toByteArray(dg11InputStream)
                    updateProgress.invoke(++index)
                }
            }

            var dg12Bytes = ByteArray(0)
            if (datagroups.contains(12)) {
                passportService.getInputStream(PassportService.EF_DG12, PassportService.DEFAULT_MAX_BLOCKSIZE).use { dg12InputStream ->
                    dg12Bytes = StreamUtils.toByteArray(dg12InputStream)
                    updateProgress.invoke(++index)
                }
            }

            var sodBytes : ByteArray
            passportService.getInputStream(PassportService.EF_SOD, PassportService.DEFAULT_MAX_BLOCKSIZE).use { sodInputStream ->
                sodBytes = StreamUtils.toByteArray(sodInputStream)
                updateProgress.invoke(++index)
            }

            return IdFileBundle(sodBytes, dg1, dg2, dg11Bytes, dg12Bytes, dg14Bytes)
        } finally {
            try {
                // Errors on close are swallowed so that they cannot replace the returned bundle or
                // an exception already in flight.
                passportService.close()
            } catch (ignored: Exception) {
            }
        }
    }
}
