/*
 * Reads an ID chip over NFC through IsoDep and returns a BhrIdData built from eight files across
 * two applications. readPassport opens the card service and applet, then selects the first
 * application. It reads DG1 and DG2 and checks them against the caller's BAC values, then reads
 * DG3, DG5, DG6 and an optional DG8. It then selects the second application and reads two more
 * files. updateProgress receives 1 to 7 as the reads finish, and the finally block always closes
 * the applet and card service.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import java.io.IOException

object BhrIdReader {
    @Throws(BACAuthenticationException::class, IOException::class, CardServiceException::class)
    fun readPassport(tag: Tag, nfcParams: Array<String>, updateProgress: (Int) -> Unit): BhrIdData {
        // nfcParams must hold at least three entries: document number, date of birth and date of
        // expiry, in that order. Fewer entries throw ArrayIndexOutOfBoundsException before the tag
        // is touched.
        val bacKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])
        val isoDep = IsoDep.get(tag).apply {
            // The timeout is in milliseconds, so each transceive may take up to ten seconds.
            timeout = 10 * 1000
        }

        return isoDep.use {
            val cardService = CardService.getInstance(it)
            cardService.open()
            val passportApplet = PassportApplet(cardService)
            passportApplet.open()
            try {
                passportApplet.bacKey = PassportApplet.DEFAULT_BAC_KEY
                passportApplet.sendSelectApplet(false)
                passportApplet.selectFile(257)

                val dG1File = DG1File(passportApplet.readFile(1))
                if (dG1File.data.documentNumber != bacKey.documentNumber) {
                    throw BACAuthenticationException("Document number ${bacKey.documentNumber} doesn't match chip card number ${dG1File.data.documentNumber}")
                }
                // The chip date loses its first two characters before the comparison. For an
                // 8-character chip date, only its last 6 characters must equal the key's date.
                if (dG1File.data.dateOfBirth.substring(2) != bacKey.dateOfBirth) {
                    throw BACAuthenticationException("Date of birth ${bacKey.dateOfBirth} doesn't match chip date of birth ${dG1File.data.dateOfBirth}")
                }

                updateProgress(1)

                val dG2File = DG2File(passportApplet.readFile(2))
                if (dG2File.data.expiryDate.substring(2) != bacKey.dateOfExpiry) {
                    throw BACAuthenticationException("Date of expiry ${bacKey.dateOfExpiry} doesn't match chip date of expiry ${dG2File.data.expiryDate}")
                }

                updateProgress(2)

                val dG3File = DG3File(passportApplet.readFile(3))

                updateProgress(3)

                val dG5File = Dg5File(passportApplet.readFile(5))

                updateProgress(4)

                val dG6File = DG6File(passportApplet.readFile(6))

                updateProgress(5)

                //some passports do not have the file for DG8
                val dG8File = try {
                    DG8File(passportApplet.readFile(8))
                } catch (e: CardServiceException) {
                    // Only a file-not-found status word means DG8 is absent and yields null. Any
                    // other card error still aborts the whole read.
                    if (e.sw == ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                        null
                    } else {
                        throw e
                    }
                }

                passportApplet.selectFile(769)

                val app2DG1File = App2DG1File(passportApplet.readFile(1))

                updateProgress(6)

                val app2DG2File = App2DG2File(passportApplet.readFile(2))

                updateProgress(7)

                BhrIdData(dG1File, dG2File, dG3File, dG5File, dG6File, dG8File, app2DG1File, app2DG2File)
            } finally {
                // Close failures are swallowed so that they neither replace an exception thrown by
                // the reads nor discard the data already built.
                try {
                    passportApplet.close()
                    cardService.close()
                } catch (e: Exception) {
                    // closing failures are ignored
                }
            }
        }
    }
}
