/*
 * Reads the SAU ID chip over NFC IsoDep. It opens a card service and a CardSession, selects the
 * applet and runs BAC with the document number. It then reads DG11, the optional DG13 and DG18,
 * and returns them as IdFileRefs. updateProgress receives 1 to 4 on the calling thread as each
 * stage finishes. use closes the IsoDep connection, and the finally block closes the session and
 * card service whether reading returns or throws.
 */
package app.identity

import android.nfc.Tag
import android.nfc.tech.IsoDep
import io.talbevo.sdk.core.exceptions.BACAuthenticationException
import java.io.IOException
import kotlin.io.use
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ISO7816

object SauIdReader
{
    @Throws(BACAuthenticationException::class, IOException::class, CardServiceException::class)
    fun readPassportChip(tag: Tag, documentNumber: String, updateProgress: (Int) -> Unit): IdFileRefs
    {
        val isoDep = IsoDep.get(tag)
        // The 10000 ms transceive timeout gives slow chip reads time to complete.
        isoDep.timeout = 10000
        isoDep.use {
            val cardService = CardService.getInstance(isoDep)
            cardService.open()
            val session = CardSession(cardService)
            session.open()
            val dg11: DG11File
            var dg13: DG13File? = null
            val dg18: DG18File

            //First select the applet on the chip
            try
            {
                session.sendSelectApplet(false)

                //perform BAC authentication with the document number
                try
                {
                    session.authenticate(documentNumber)
                    updateProgress(1)
                }
                catch (bacException: CardServiceException)
                {
                    //0x6982: security status not satisfied
                    if (bacException.sw == ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED.toInt())
                    {
                        // Only this status becomes BACAuthenticationException; any other card
                        // error from authentication is rethrown unchanged.
                        throw BACAuthenticationException(bacException)
                    }
                    throw bacException
                }

                session.prepareReading(CardSession.READ_OPTIONS)
                updateProgress(2)

                //Read file DG11
                dg11 = DG11File(session.readFile(17.toShort()))

                //DG13 may be absent
                try
                {
                    dg13 = DG13File(session.readFile(19.toShort()))
                }
                catch (dg13Ce: CardServiceException)
                {
                    //check wheter it's just a file not found exception, otherwise propagate
                    if (dg13Ce.sw != ISO7816.SW_FILE_NOT_FOUND.toInt())
                        throw dg13Ce
                }
                // Progress 3 is reported whether or not DG13 was present.
                updateProgress(3)

                //Read file DG18
                dg18 = DG18File(session.readFile(24.toShort()))
                updateProgress(4)

                return IdFileRefs(dg11, dg13, dg18)
            }
            finally
            {
                // Close failures are swallowed, so they never replace the return value or
                // exception from the try block.
                try
                {
                    session.close()
                    cardService.close()
                }
                catch (e: Exception)
                {
                }

            }
        }
    }
}
