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

/**
 * Reads chip files over NFC after BAC and active authentication; one SecureRandom serves every
 * read made with this instance.
 */
class NldDlReader {
    private val random = SecureRandom()

    fun readPassport(
        tag: Tag,
        mrz: String,
        cardGeneration: String,
        updateProgress: (Int) -> Unit
    ): NldDlData {
        // use closes the IsoDep connection whether the read returns or throws.
        IsoDep.get(tag).use { passport ->
            var credentialsFile: ByteArray? = null
            var securityInfoFile: ByteArray? = null
            var driverFile: ByteArray? = null
            var photoFile: ByteArray? = null
            var signatureFile: ByteArray? = null
            var commonFile: ByteArray? = null
            var downPhotoFile: ByteArray? = null
            var cardSecurityFile: ByteArray? = null

            // IsoDep timeout is in milliseconds, so each exchange may take up to 10 seconds.
            passport.timeout = 10_000

            val service = CardService.getInstance(passport)
            // Progress reports the APDU sequence number, a running count rather than a percentage.
            service.addAPDUListener {
                updateProgress.invoke(it.sequenceNumber)
            }

            val ps = ChipSession(service)
            ps.open()

            try {
                // Applet selection and BAC must succeed before any file can be read.
                ps.sendSelectApplet(false)
                try {
                    ps.doBAC(BacKey(mrz))
                } catch (cspe: CardServiceProtocolException) {
                    // Only 0x6985 or 0x6982 becomes a BACAuthenticationException, and the rest
                    // rethrow unchanged.
                    if (cspe.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || cspe.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                        throw BACAuthenticationException(cspe)
                    } else {
                        throw cspe
                    }
                }

                // This file is read in both branches because its public key verifies the active
                // authentication response.
                ps.getInputStream(13, PassportService.DEFAULT_MAX_BLOCKSIZE).use { securityFileInputStream ->
                    cardSecurityFile = StreamUtils.toByteArray(securityFileInputStream)
                }
                val cardSecurity = ByteArrayInputStream(cardSecurityFile).use { cardSecurityInputStream ->
                    NldDlDG13File(cardSecurityInputStream)
                }
                // toInt throws NumberFormatException for a non-numeric generation, after BAC but
                // before the challenge is sent.
                val generation = cardGeneration.toInt()
                val isProEid = generation == 1

                // Active authentication: the chip signs a random challenge
                val challenge = ByteArray(8)
                // A fresh random 8-byte challenge on each read, so a recorded response cannot be
                // replayed.
                random.nextBytes(challenge)
                val response = ps.doAA(null, null, null, challenge)

                val verifyResult = if (isProEid) {
                    val pub = cardSecurity.publicKey
                    val sv = response.response
                    when {
                        ProtocolSupport.isSupported(1, 1) -> PassportSignatures.verify(pub, null, challenge, sv)
                        ProtocolSupport.isSupported(2, 1) -> PassportSignatures.verify(pub, null, challenge, sv)
                        else -> false
                    }
                } else {
                    // Only read for generations other than 1, so securityInfoFile stays null for
                    // generation 1.
                    ps.getInputStream(14, PassportService.DEFAULT_MAX_BLOCKSIZE).use { filen ->
                        securityInfoFile = StreamUtils.toByteArray(filen)
                    }
                    val securityInfos = ByteArrayInputStream(securityInfoFile).use { securityInfoFileInputStream ->
                        SecurityInfoFile(securityInfoFileInputStream)
                    }
                    // Throws NullPointerException if the chip lists no ActiveAuthenticationInfo.
                    val aaInfo = securityInfos.infos.filterIsInstance<ActiveAuthenticationInfo>().firstOrNull()!!
                    val algorithm = ActiveAuthenticationInfo.lookupMnemonicByOID(aaInfo.signatureAlgorithmOID)

                    val pub = cardSecurity.publicKey
                    val sv = response.response
                    when {
                        ProtocolSupport.isSupported(1, 2) -> PassportSignatures.verify(pub, null, challenge, sv)
                        ProtocolSupport.isSupported(2, 2) -> PassportSignatures.verify(pub, algorithm, challenge, sv)
                        else -> false
                    }
                }

                // Data files are read only after verification; a failure throws, so every !! below
                // holds when reached.
                if (verifyResult) {
                    ps.getInputStream(30, PassportService.DEFAULT_MAX_BLOCKSIZE).use { commonFileInputStream ->
                        commonFile = StreamUtils.toByteArray(commonFileInputStream)
                    }

                    ps.getInputStream(1, PassportService.DEFAULT_MAX_BLOCKSIZE).use { driverFileInputStream ->
                        driverFile = StreamUtils.toByteArray(driverFileInputStream)
                    }

                    ps.getInputStream(5, PassportService.DEFAULT_MAX_BLOCKSIZE).use { photoFileInputStream ->
                        photoFile = StreamUtils.toByteArray(photoFileInputStream)
                    }

                    ps.getInputStream(6, PassportService.DEFAULT_MAX_BLOCKSIZE).use { signatureFileInputStream ->
                        signatureFile = StreamUtils.toByteArray(signatureFileInputStream)
                    }

                    ps.getInputStream(12, PassportService.DEFAULT_MAX_BLOCKSIZE).use { downPhotoFileInputStream ->
                        downPhotoFile = StreamUtils.toByteArray(downPhotoFileInputStream)
                    }

                    ps.getInputStream(29, PassportService.DEFAULT_MAX_BLOCKSIZE).use { credentialsInputStream ->
                        credentialsFile = StreamUtils.toByteArray(credentialsInputStream)
                    }
                } else {
                    throw ChipValidationFailedException("Chip verification failed")
                }
            } finally {
                // Errors from close are swallowed so they never replace an exception thrown inside
                // try.
                try {
                    ps.close()
                } catch (_: Exception) {
                }
            }

            // securityInfoFile is still null for generation 1.
            return NldDlData(commonFile!!, credentialsFile!!, driverFile!!, photoFile!!, signatureFile!!, downPhotoFile!!, cardSecurityFile!!, securityInfoFile)
        }
    }
}
