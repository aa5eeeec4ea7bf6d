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
        mrzArray: Array<String>,
        progressCallback: (Int) -> Unit
    ): OmanIdData {
        // mrzArray must have at least three entries. Only the first three are used.
        val bAKeySpec = BACKey(mrzArray[0], mrzArray[1], mrzArray[2])
        val isoDep = IsoDep.get(tag)
        // The timeout is 10 000 ms per IsoDep exchange.
        isoDep.timeout = 10000

        isoDep.use {
            val cardServiceInstance = CardService.getInstance(isoDep)
            cardServiceInstance.open()

            val apduSessionInstance = ApduSession(cardServiceInstance)
            apduSessionInstance.open()

            try {
                apduSessionInstance.sendSelectApplet(false)

                try {
                    apduSessionInstance.doBAC(bAKeySpec)
                } catch (protocolException: CardServiceProtocolException) {
                    // 0x6985 or 0x6982 is reported as a BAC authentication failure. Any other
                    // protocol error is rethrown as is.
                    if (protocolException.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt() || protocolException.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt()) {
                        throw BACAuthenticationException(protocolException)
                    }
                    throw protocolException
                }

                val mrzFile1 = apduSessionInstance.readFile(1)
                val mrzFile = Dg1File(mrzFile1)
                // Progress runs from 1 to 7, one step per file. Files 1, 2, 4 and 6 are required,
                // and any failure reading them ends the read.
                progressCallback(1)

                val bDCaptureEvent2 = apduSessionInstance.readFile(2)
                val bdeChallengedDataFile = Dg2File(bDCaptureEvent2)
                progressCallback(2)

                val dg4Stream = apduSessionInstance.readFile(4)
                val dg4File = Dg4File(dg4Stream)
                progressCallback(3)

                val dg6Stream = apduSessionInstance.readFile(6)
                val dg6File = Dg6File(dg6Stream)
                progressCallback(4)

                // Files 10, 11 and 13 are optional: status word 0x6A82 (file not found) only advances the progress
                var dg10File: Dg10File? = null
                try {
                    val dg10Stream = apduSessionInstance.readFile(10)
                    dg10File = Dg10File(dg10Stream)
                    progressCallback(5)
                } catch (cardServiceException: CardServiceException) {
                    // Only "file not found" is tolerated. Any other card error aborts the whole
                    // read.
                    if (cardServiceException.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                        throw cardServiceException
                    }
                    progressCallback(5)
                }

                var originalParamsFile: Dg11File? = null
                try {
                    val originalParamsFile1 = apduSessionInstance.readFile(11)
                    originalParamsFile = Dg11File(originalParamsFile1)
                    progressCallback(6)
                } catch (cardServiceException: CardServiceException) {
                    if (cardServiceException.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                        throw cardServiceException
                    }
                    progressCallback(6)
                }

                var optionalDataFile: Dg13File? = null
                try {
                    val optionalDataFile16 = apduSessionInstance.readFile(13)
                    optionalDataFile = Dg13File(optionalDataFile16)
                    progressCallback(7)
                } catch (cardServiceException: CardServiceException) {
                    if (cardServiceException.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                        throw cardServiceException
                    }
                    progressCallback(7)
                }

                return OmanIdData(
                    mrzFile,
                    bdeChallengedDataFile,
                    dg4File,
                    dg6File,
                    dg10File,
                    originalParamsFile,
                    optionalDataFile
                )
            } finally {
                // Cleanup errors are ignored so they don't replace the result or the original
                // exception. IsoDep itself is closed afterwards by use.
                try {
                    apduSessionInstance.close()
                    cardServiceInstance.close()
                } catch (exception: Exception) {
                    // Ignore cleanup exceptions
                }
            }
        }
    }
}
