/*
 * Reads a driving licence chip over NFC and returns its raw files. ChipSession selects the licence
 * applet, and BAC with the MRZ-derived BacKey starts secure messaging. DG13 is read for the active
 * authentication public key, and the chip signs a random challenge. Card generation 1 checks that
 * signature with DG13's key and no algorithm name. Other generations also read DG14 for the
 * algorithm. Only a passing check leads to reading COM, DG1, DG5, DG6, DG12 and the SOD, which go
 * into NldDlData.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.core.exceptions.ChipValidationFailedException
import java.io.ByteArrayInputStream
import java.security.SecureRandom
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PassportService
import org.jmrtd.lds.ActiveAuthenticationInfo

class NldDlReader {
    private val random = SecureRandom()

    fun readPassport(
        tag: Tag,
        mrz: String,
        cardGeneration: String,
        updateProgress: (Int) -> Unit
    ): NldDlData {
        // The use block closes IsoDep when reading ends, whether it returned or threw.
        IsoDep.get(tag).use { isoDep ->
            var sodFile: ByteArray? = null
            var dg14File: ByteArray? = null
            var dg1File: ByteArray? = null
            var dg5File: ByteArray? = null
            var dg6File: ByteArray? = null
            var comFile: ByteArray? = null
            var dg12File: ByteArray? = null
            var dg13File: ByteArray? = null

            // This is ten seconds per transceive, in milliseconds.
            isoDep.timeout = 10_000

            val service = CardService.getInstance(isoDep)
            // Each command sent reports its APDU sequence number, a count rather than a
            // percentage, so the caller decides how it maps onto progress.
            service.addAPDUListener {
                updateProgress.invoke(it.sequenceNumber)
            }

            val session = ChipSession(service)
            // The service must be open before the select below transmits anything.
            session.open()

            try {
                // Selecting clears ChipSession's wrapper, so BAC has to come after it.
                session.sendSelectApplet(false)
                try {
                    // doBAC stores its secure messaging wrapper in the session, so every later
                    // file read and doAA runs under it.
                    session.doBAC(BacKey(mrz))
                } catch (cspe: CardServiceProtocolException) {
                    // Only 0x6985 or 0x6982 becomes a BACAuthenticationException, and the rest
                    // rethrow unchanged.
                    if (cspe.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || cspe.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                        throw BACAuthenticationException(cspe)
                    } else {
                        throw cspe
                    }
                }

                session.getInputStream(13, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                    dg13File = StreamUtils.toByteArray(input)
                }
                val dg13 = ByteArrayInputStream(dg13File).use { input ->
                    NldDlDG13File(input)
                }
                // A cardGeneration that isn't a number throws NumberFormatException here, after
                // BAC and the DG13 read.
                val generation = cardGeneration.toInt()
                val isProEid = generation == 1

                // Active authentication: the chip signs a random challenge
                val challenge = ByteArray(8)
                // Each call draws eight new random bytes, so each response answers a fresh
                // challenge.
                random.nextBytes(challenge)
                // doAA gets no key or algorithms; the signature it returns is checked against
                // DG13's key below.
                val response = session.doAA(null, null, null, challenge)

                val verifyResult = if (isProEid) {
                    val pub = dg13.publicKey
                    val sv = response.response
                    // If neither ProtocolSupport check holds, verifyResult is false and the read
                    // fails.
                    when {
                        ProtocolSupport.isSupported(1, 1) -> PassportSignatures.verify(pub, null, challenge, sv)
                        ProtocolSupport.isSupported(2, 1) -> PassportSignatures.verify(pub, null, challenge, sv)
                        else -> false
                    }
                } else {
                    // Only read for generations other than 1, so dg14File stays null for
                    // generation 1.
                    session.getInputStream(14, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                        dg14File = StreamUtils.toByteArray(input)
                    }
                    val securityInfos = ByteArrayInputStream(dg14File).use { input ->
                        SecurityInfoFile(input)
                    }
                    // The first ActiveAuthenticationInfo in DG14 is used; a DG14 without one
                    // throws NullPointerException here.
                    val aaInfo = securityInfos.infos.filterIsInstance<ActiveAuthenticationInfo>().firstOrNull()!!
                    val algorithm = ActiveAuthenticationInfo.lookupMnemonicByOID(aaInfo.signatureAlgorithmOID)

                    val pub = dg13.publicKey
                    val sv = response.response
                    when {
                        ProtocolSupport.isSupported(1, 2) -> PassportSignatures.verify(pub, null, challenge, sv)
                        ProtocolSupport.isSupported(2, 2) -> PassportSignatures.verify(pub, algorithm, challenge, sv)
                        else -> false
                    }
                }

                // The remaining files are read only after the chip's signature verified.
                if (verifyResult) {
                    session.getInputStream(30, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                        comFile = StreamUtils.toByteArray(input)
                    }

                    session.getInputStream(1, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                        dg1File = StreamUtils.toByteArray(input)
                    }

                    session.getInputStream(5, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                        dg5File = StreamUtils.toByteArray(input)
                    }

                    session.getInputStream(6, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                        dg6File = StreamUtils.toByteArray(input)
                    }

                    session.getInputStream(12, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                        dg12File = StreamUtils.toByteArray(input)
                    }

                    session.getInputStream(29, PassportService.DEFAULT_MAX_BLOCKSIZE).use { input ->
                        sodFile = StreamUtils.toByteArray(input)
                    }
                } else {
                    // This is thrown before COM, DG1, DG5, DG6, DG12 or the SOD is read.
                    throw ChipValidationFailedException("Chip verification failed")
                }
            } finally {
                // A failure while closing is swallowed, so it never replaces an exception already
                // thrown from the try.
                try {
                    session.close()
                } catch (_: Exception) {
                }
            }

            // dg14File is still null for generation 1.
            return NldDlData(comFile!!, sodFile!!, dg1File!!, dg5File!!, dg6File!!, dg12File!!, dg13File!!, dg14File)
        }
    }
}
