package app.identity

import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import org.jmrtd.protocol.ReadBinaryAPDUSender

/**
 * The Qatar ID card's applet, open without access control. Each of its files is kept in parts;
 * part p of file f is the elementary file f * 0x100 + p.
 */
class IdCardService(cardService: CardService) : PassportService(
    cardService, NORMAL_MAX_TRANCEIVE_LENGTH, DEFAULT_MAX_BLOCKSIZE, false, false
) {
    private val sender = ReadBinaryAPDUSender(cardService)

    fun readFilePart(file: Short, part: Short): ByteArray =
        readWholeFile(sender, wrapper, (file.toInt() shl 8 or part.toInt()).toShort())
}
