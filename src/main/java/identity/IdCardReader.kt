package identity

import app.identity.ChipSession
import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService

/**
 * The UAE ID card's service: a ChipSession on the card's two applets. The primary applet answers
 * its selection with the card's version (1: its files open to BAC; 2: no access control). Files
 * are read whole by their FID; a file the card lacks fails with its status word (6A82).
 */
class IdCardReader(service: CardService) : ChipSession(service, APPLET_PRIMARY) {
    var documentVersion = 0
        private set

    override fun sendSelectApplet(hasPACESucceeded: Boolean) {
        super.sendSelectApplet(hasPACESucceeded)
        if (selectedApplet.contentEquals(APPLET_PRIMARY)) documentVersion = selectResponse.firstOrNull()?.toInt() ?: 0
    }

    fun readFile(fid: Short): ByteArray = getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE).use { it.readBytes() }

    companion object {
        /** Placeholder application ids: the card's real ones are not in the source. */
        val APPLET_PRIMARY = byteArrayOf(0xF0.toByte(), 0x00, 0x00, 0x00, 0x00, 0x01)
        val APPLET_SECONDARY = byteArrayOf(0xF0.toByte(), 0x00, 0x00, 0x00, 0x00, 0x02)
    }
}
