package identity

import app.identity.AbstractTlvDgFile
import app.identity.DgInputStream
import java.io.ByteArrayInputStream
import org.jmrtd.lds.icao.MRZInfo

// The UAE ID card's files. DG1 (idnCn) is an ICAO DG1 with the card's MRZ; the others are files of
// tagged data objects (AbstractTlvDgFile), checked as they are read and uploaded as the card gave them.

class DG1File(file: ByteArray) {
    val mrz: MRZInfo = org.jmrtd.lds.icao.DG1File(ByteArrayInputStream(file)).mrzInfo
}

class DG2File(file: ByteArray) : AbstractTlvDgFile(file, Charsets.UTF_8)

/** The non-modifiable data: the holder's date of birth and the card's expiry date, YYYYMMDD. */
class DG3File(file: ByteArray) : AbstractTlvDgFile(file, Charsets.UTF_8) {
    lateinit var data: Data

    override fun read(input: DgInputStream) {
        data = Data(readString(input, DATE_OF_BIRTH), readString(input, EXPIRY_DATE))
    }

    class Data(val dateOfBirth: String, val expiryDate: String)

    companion object {
        const val DATE_OF_BIRTH = 0x0301
        const val EXPIRY_DATE = 0x0302
    }
}

class DG5File(file: ByteArray) : AbstractTlvDgFile(file, Charsets.UTF_8)

class DG6File(file: ByteArray) : AbstractTlvDgFile(file, Charsets.UTF_8)

class DG7File(file: ByteArray) : AbstractTlvDgFile(file, Charsets.UTF_8)

class APP2DG2File(file: ByteArray) : AbstractTlvDgFile(file, Charsets.UTF_8)

class APP2DG3File(file: ByteArray) : AbstractTlvDgFile(file, Charsets.UTF_8)

/** The eight files the reader uploads, in the order they are read. */
class CardData(
    val idnCn: ByteArray,
    val modifiableData: ByteArray,
    val nonModifiableData: ByteArray,
    val homeAddress: ByteArray,
    val workAddress: ByteArray,
    val photography: ByteArray,
    val rootCertificate: ByteArray,
    val signatureImage: ByteArray,
)
