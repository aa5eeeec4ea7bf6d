package app.identity

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.protocol.ReadBinaryAPDUSender
import org.jmrtd.protocol.SecureMessagingAPDUSender

/**
 * The Saudi ID card's applet: it opens to a key derived from the ID number alone (BAC's mutual
 * authentication and 3DES secure messaging), and its files are readable once the reading options
 * are set.
 */
class CardSession(private val cardService: CardService) : PassportService(
    cardService, NORMAL_MAX_TRANCEIVE_LENGTH, DEFAULT_MAX_BLOCKSIZE, false, true
) {
    private val sender = ReadBinaryAPDUSender(cardService)

    /** A wrong number makes the card answer 6982 (security status not satisfied). */
    fun authenticate(documentNumber: String) {
        val seed = Util.computeKeySeed(documentNumber, "SHA-1", true)
        doBAC(Util.deriveKey(seed, Util.ENC_MODE), Util.deriveKey(seed, Util.MAC_MODE))
    }

    fun prepareReading(options: ByteArray) {
        val response = SecureMessagingAPDUSender(cardService).transmit(wrapper, CommandAPDU(0x80, 0x10, 0x00, 0x00, options))
        if (response.sw != 0x9000) throw CardServiceException("Reading options refused", response.sw)
    }

    fun readFile(fid: Short): ByteArray = readWholeFile(sender, wrapper, fid)

    companion object {
        /** Placeholder: the card's reading options are not in the source (the stand-in chip expects these). */
        val READ_OPTIONS = byteArrayOf(0x01)
    }
}
