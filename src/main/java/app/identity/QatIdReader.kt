/*
 * Reads an ID card chip over NFC and returns four raw files, after checking the chip's document
 * number against the expected one. readPassport first reads and parses the id and signature files
 * and compares the numbers. It then reads the photo and its signature, reporting progress 1 to 5
 * along the way. The applet and the IsoDep connection are closed on every exit.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import io.talbevo.sdk.reader.qat.id.view.ProgressCallback
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import java.io.IOException

object QatIdReader {

    @Throws(
        BACAuthenticationException::class,
        IOException::class,
        CardServiceException::class
    )
    fun readPassport(
        tag: Tag,
        nfcParams: Array<String>,
        updateProgress: ProgressCallback
    ): QatIdData {
        val isoDep = IsoDep.get(tag)
        // Each command to the chip may take up to 10000 ms.
        isoDep.timeout = 10000

        isoDep.use {
            val cardService = CardService.getInstance(isoDep)

            cardService.open()
            val applet = IdCardService(cardService)

            cardService.open()

            try {

                applet.sendSelectApplet(false)

                val id = applet.readFilePart(0x0.toShort(), 0x1.toShort())
                updateProgress.invoke(1)
                val signature = applet.readFilePart(0x0.toShort(), 0x2.toShort())
                updateProgress.invoke(2)

                val docInfo = DocumentInfoParser(id, signature)
                val docInfoMap = docInfo.parse()

                // nfcParams[0] must hold the expected document number. A mismatch throws
                // BACAuthenticationException before the photo is read.
                if (docInfoMap["documentNumber"] != nfcParams[0]) {
                    throw BACAuthenticationException("Document number ${nfcParams[0]} doesn't match chip card number ${docInfoMap["documentNumber"]}")
                }
                println(docInfoMap)

                updateProgress.invoke(3)
                val photo = applet.readFilePart(0x1.toShort(), 0x1.toShort())
                updateProgress.invoke(4)
                val photoSignature = applet.readFilePart(0x1.toShort(), 0x2.toShort())
                updateProgress.invoke(5)

                return QatIdData(id, signature, photo, photoSignature)
            } finally {
                // Close errors are swallowed so they never replace the returned result or an
                // exception already being thrown.
                try {
                    applet.close()
                } catch (e: java.lang.Exception) {
                    // ignore
                }
            }
        }
    }
}
