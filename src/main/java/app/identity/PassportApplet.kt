package app.identity

import net.sf.scuba.smartcards.APDUWrapper
import net.sf.scuba.smartcards.CardService
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.DefaultFileSystem
import org.jmrtd.PassportService
import org.jmrtd.protocol.ReadBinaryAPDUSender
import java.io.ByteArrayOutputStream

/**
 * The Bahrain ID card's applet: selecting it runs BAC with [bacKey]; under secure messaging an
 * application folder is selected by its id and its files are read by number.
 */
class PassportApplet(cardService: CardService) : PassportService(
    cardService, NORMAL_MAX_TRANCEIVE_LENGTH, DEFAULT_MAX_BLOCKSIZE, false, true
) {
    private val sender = ReadBinaryAPDUSender(cardService)

    var bacKey: BACKeySpec? = null

    override fun sendSelectApplet(hasPACESucceeded: Boolean) {
        super.sendSelectApplet(hasPACESucceeded)
        bacKey?.let { doBAC(it) }
    }

    fun selectFile(fid: Int) = sender.sendSelectFile(wrapper, fid.toShort())

    fun readFile(fid: Int): ByteArray = readWholeFile(sender, wrapper, fid.toShort())

    companion object {
        /** Placeholder: the card's built-in access key is not in the source (the stand-in chip opens to this one). */
        val DEFAULT_BAC_KEY: BACKeySpec = BACKey("BHR000000", "000101", "000101")
    }
}

/** Selects the file [fid] in the selected folder and reads it whole; a missing file throws with SW 6A82. */
internal fun readWholeFile(sender: ReadBinaryAPDUSender, wrapper: APDUWrapper?, fid: Short): ByteArray {
    sender.sendSelectFile(wrapper, fid)
    val file = ByteArrayOutputStream()
    do {
        val block = sender.sendReadBinary(wrapper, DefaultFileSystem.NO_SFI, file.size(), PassportService.DEFAULT_MAX_BLOCKSIZE, false, false)
        file.write(block)
    } while (block.size == PassportService.DEFAULT_MAX_BLOCKSIZE)
    return file.toByteArray()
}
