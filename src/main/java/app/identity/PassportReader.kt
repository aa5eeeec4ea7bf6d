/*
 * Reads the security object and the first two data groups from a passport chip over NFC, after BAC
 * authentication. The single method builds a BAC key and opens an IsoDep connection. It then
 * selects the applet, authenticates and reads three files in a fixed order. It reports a progress
 * count after authentication and after each file. The services are closed in a finally block that
 * ignores close errors, and use closes the IsoDep connection.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.reader.passport.view.ProgressCallback
import java.io.IOException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816
import org.jmrtd.BACKey
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PassportService

internal object PassportReader {
    @Throws(BACAuthenticationException::class, IOException::class, CardServiceException::class)
    fun readPassport(tag: Tag, nfcParams: Array<String>, updateProgress: ProgressCallback): PassportData {
        // nfcParams must hold at least three entries, which are passed in order to BACKey. With
        // fewer entries this line throws ArrayIndexOutOfBoundsException.
        val bacKey = BACKey(nfcParams[0], nfcParams[1], nfcParams[2])
        val isoDep = IsoDep.get(tag)
        // The timeout is in milliseconds, so each exchange with the chip may take up to 10
        // seconds.
        isoDep.timeout = 10000

        isoDep.use {
            val cardService = CardService.getInstance(isoDep)
            cardService.open()

            // 0xE0 is 224 bytes, also the block size for each file read below.
            val service = PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 0xE0, true, true)
            var progress = 0
            service.open()
            try {
                service.sendSelectApplet(false)
                try {
                    service.doBAC(bacKey)
                } catch (e: CardServiceProtocolException) {
                    // Only 0x6985 and 0x6982 are rejected keys.
                    if (e.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || e.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                        throw BACAuthenticationException(e)
                    }
                    // Any other status word is rethrown unchanged, so it reaches the caller as a
                    // card service failure rather than as a rejected key.
                    throw e
                }

                // The counter reaches 1 after BAC and 4 after DG2, so callers see the values 1 to
                // 4 in order.
                updateProgress.invoke(++progress)
                val sod = service.getInputStream(PassportService.EF_SOD, 0xE0)
                    .use { inputStream ->
                        val bytes = StreamUtils.toByteArray(inputStream)
                        updateProgress.invoke(++progress)
                        bytes
                    }
                val dg1 = service.getInputStream(PassportService.EF_DG1, 0xE0)
                    .use { inputStream ->
                        val bytes = StreamUtils.toByteArray(inputStream)
                        updateProgress.invoke(++progress)
                        bytes
                    }
                val dg2 = service.getInputStream(PassportService.EF_DG2, 0xE0)
                    .use { inputStream ->
                        val bytes = StreamUtils.toByteArray(inputStream)
                        updateProgress.invoke(++progress)
                        bytes
                    }

                return PassportData(sod, dg1, dg2)
            } finally {
                // Close failures are ignored, so they never replace the returned data or an
                // exception thrown earlier.
                try {
                    service.close()
                    cardService.close()
                } catch (_: Exception) {
                }
            }
        }
    }
}
