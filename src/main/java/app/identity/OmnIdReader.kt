/*
 * Reads a chip card over NFC in a fixed order. It opens IsoDep and a CardService, selects the
 * applet and authenticates with BAC. It then reads files 1, 2, 4 and 6, followed by the optional
 * files 10, 11 and 13. updateProgress receives 1 through 7, one step per file, so a caller can
 * show progress out of seven. Missing optional files become null fields in OmanIdData, and any
 * other card error propagates. The use block closes the IsoDep connection whether the read returns
 * or throws.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import java.io.IOException

object OmnIdReader {
    @Throws(BACAuthenticationException::class, IOException::class, CardServiceException::class)
    fun readPassport(
        tag: Tag,
        nfcParams: Array<String>,
        updateProgress: (Int) -> Unit
    ): OmanIdData {
        // nfcParams must have at least three entries. Only the first three are used.
        val bacKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])
        val isoDep = IsoDep.get(tag)
        // The timeout is in milliseconds, so each exchange with the card may take up to ten
        // seconds before IsoDep fails it.
        isoDep.timeout = 10000

        isoDep.use {
            val cardService = CardService.getInstance(isoDep)
            // CardService wraps the IsoDep link. It is opened here and closed, along with the
            // session, in the finally below.
            cardService.open()

            val session = ApduSession(cardService)
            // The select and BAC steps run before any read. If either throws, no progress is
            // reported.
            session.open()

            try {
                session.sendSelectApplet(false)

                try {
                    session.doBAC(bacKey)
                } catch (protocolException: CardServiceProtocolException) {
                    // 0x6985 or 0x6982 is reported as a BAC authentication failure. Any other
                    // protocol error is rethrown as is.
                    if (protocolException.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || protocolException.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                        throw BACAuthenticationException(protocolException)
                    }
                    throw protocolException
                }

                // A failure while reading any of these four required files propagates and leaves
                // progress at the last reported step. For example, a failure on file 4 stops after
                // updateProgress(2).
                val dg1Bytes = session.readFile(1)
                val dg1File = Dg1File(dg1Bytes)
                updateProgress(1)

                val dg2Bytes = session.readFile(2)
                val dg2File = Dg2File(dg2Bytes)
                updateProgress(2)

                val dg4Bytes = session.readFile(4)
                val dg4File = Dg4File(dg4Bytes)
                updateProgress(3)

                val dg6Bytes = session.readFile(6)
                val dg6File = Dg6File(dg6Bytes)
                updateProgress(4)

                // Files 10, 11 and 13 are optional: status word 0x6A82 (file not found) only advances the progress
                var dg10File: Dg10File? = null
                // For files 10, 11 and 13, a missing file still reports its step, so the count
                // reaches 7 on every successful return.
                try {
                    val dg10Bytes = session.readFile(10)
                    dg10File = Dg10File(dg10Bytes)
                    updateProgress(5)
                } catch (cardServiceException: CardServiceException) {
                    if (cardServiceException.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                        throw cardServiceException
                    }
                    updateProgress(5)
                }

                var dg11File: Dg11File? = null
                try {
                    val dg11Bytes = session.readFile(11)
                    dg11File = Dg11File(dg11Bytes)
                    updateProgress(6)
                } catch (cardServiceException: CardServiceException) {
                    if (cardServiceException.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                        throw cardServiceException
                    }
                    updateProgress(6)
                }

                var dg13File: Dg13File? = null
                try {
                    val dg13Bytes = session.readFile(13)
                    dg13File = Dg13File(dg13Bytes)
                    updateProgress(7)
                } catch (cardServiceException: CardServiceException) {
                    if (cardServiceException.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                        throw cardServiceException
                    }
                    updateProgress(7)
                }

                return OmanIdData(
                    dg1File,
                    dg2File,
                    dg4File,
                    dg6File,
                    dg10File,
                    dg11File,
                    dg13File
                )
            } finally {
                // Cleanup exceptions are swallowed so they do not replace the result or the
                // exception from the try block.
                try {
                    session.close()
                    cardService.close()
                } catch (exception: Exception) {
                    // Ignore cleanup exceptions
                }
            }
        }
    }
}
