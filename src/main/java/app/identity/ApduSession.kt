package app.identity

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFileUtil

/**
 * The Oman ID card's service: PassportService (the ICAO applet, BAC, secure messaging) reading
 * data groups whole by their number. A file the card lacks fails with its status word (6A82).
 */
class ApduSession(service: CardService) :
    PassportService(service, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true) {

    fun readFile(dataGroup: Int): ByteArray =
        getInputStream(LDSFileUtil.lookupFIDByDataGroupNumber(dataGroup), PassportService.DEFAULT_MAX_BLOCKSIZE).use { it.readBytes() }
}
