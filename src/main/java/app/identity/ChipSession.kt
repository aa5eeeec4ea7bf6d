package app.identity

import java.security.PublicKey
import net.sf.scuba.smartcards.CardFileInputStream
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import org.jmrtd.BACKeySpec
import org.jmrtd.DefaultFileSystem
import org.jmrtd.PassportService
import org.jmrtd.protocol.AAAPDUSender
import org.jmrtd.protocol.AAProtocol
import org.jmrtd.protocol.AAResult
import org.jmrtd.protocol.BACAPDUSender
import org.jmrtd.protocol.BACProtocol
import org.jmrtd.protocol.BACResult
import org.jmrtd.protocol.ReadBinaryAPDUSender
import org.jmrtd.protocol.SecureMessagingWrapper

/**
 * A card service for an applet other than the ICAO one that PassportService selects (by default
 * the ISO/IEC 18013 driving licence applet), on JMRTD's protocols: BAC (for a licence, basic access
 * protection) opens secure messaging, files are read by their FID, and active authentication.
 */
open class ChipSession(private val service: CardService, var selectedApplet: ByteArray = EDL_APPLET) {
    private val fileSystem = DefaultFileSystem(ReadBinaryAPDUSender(service), false)
    private var wrapper: SecureMessagingWrapper? = null

    /** The data the applet answered its selection with. */
    protected var selectResponse = ByteArray(0)

    fun open() = service.open()

    /** Selects [selectedApplet]; a new selection ends secure messaging. */
    open fun sendSelectApplet(hasPACESucceeded: Boolean) {
        val response = service.transmit(CommandAPDU(0x00, 0xA4, 0x04, 0x00, selectedApplet, 256))
        if (response.sw != 0x9000) throw CardServiceException("Selecting the applet failed", response.sw)
        selectResponse = response.data
        wrapper = null
        fileSystem.wrapper = null
    }

    fun doBAC(key: BACKeySpec): BACResult =
        BACProtocol(BACAPDUSender(service), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, true).doBAC(key).also {
            wrapper = it.wrapper
            fileSystem.wrapper = it.wrapper
        }

    fun doAA(publicKey: PublicKey?, digestAlgorithm: String?, signatureAlgorithm: String?, challenge: ByteArray): AAResult =
        AAProtocol(AAAPDUSender(service), wrapper).doAA(publicKey, digestAlgorithm, signatureAlgorithm, challenge)

    fun getInputStream(fid: Short, maxBlockSize: Int): CardFileInputStream {
        fileSystem.selectFile(fid)
        return CardFileInputStream(maxBlockSize, fileSystem)
    }

    fun close() = service.close()

    companion object {
        /** The ISO/IEC 18013-3 driving licence application. */
        val EDL_APPLET = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x48, 0x02, 0x00)
    }
}
