// Test data for the chip stand-in: the Netherlands driving licence (the ISO/IEC 18013 applet, basic access protection
// from its one-line MRZ, active authentication key in DG13), the Oman ID card and the UAE ID card, made by the run in
// the formats the project's parsers read.
package stubs.chip

import app.identity.ChipSession
import identity.DG3File
import identity.IdCardReader
import java.security.MessageDigest
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.LDSFileUtil

object IdCards {
    /** The licence's DG1 as this stand-in lays it out: template 61 holding these data objects (text). */
    const val NLD_DOCUMENT_NUMBER = 0x5F0E
    const val NLD_DATE_OF_BIRTH = 0x5F06
    const val NLD_DATE_OF_EXPIRY = 0x5F0B

    /** The Oman card's DG1 as this stand-in lays it out: data objects with these two-byte tags (UTF-16LE text). */
    const val OMN_DOCUMENT_NUMBER = 0x1D01
    const val OMN_DATE_OF_BIRTH = 0x1D02
    const val OMN_DATE_OF_EXPIRY = 0x1D03

    /** A data object as AbstractTlvDgFile reads it: a two-byte tag, a BER length, the value. */
    fun dataObject(tag: Int, value: ByteArray) = byteArrayOf((tag shr 8).toByte(), tag.toByte()) + TLVUtil.getLengthAsBytes(value.size) + value

    fun dataObject(tag: Int, text: String) = dataObject(tag, text.toByteArray(Charsets.UTF_8))

    /** A card file: as every data group, one BER-TLV object (here with the ICAO tag of [dataGroup]) around its content. */
    fun file(dataGroup: Int, content: ByteArray): ByteArray = TLVUtil.wrapDO(LDSFileUtil.lookupTagByDataGroupNumber(dataGroup), content)

    /** A made-up one-line licence MRZ (30 characters) for [documentNumber]. */
    fun nldMrz(documentNumber: String) = "D1NLD" + documentNumber.padEnd(10, '<') + "NL6NSS4F7H2K8Q" + "3"
}

/**
 * A Netherlands driving licence that opens to basic access protection with [mrz] and holds COM, DG1, DG5, DG6, DG12,
 * DG13 and SOD. Generation 1 signs active authentication with an RSA key; later generations with an EC key whose
 * algorithm DG14 names.
 */
fun nldLicenceChip(mrz: String, documentNumber: String, dateOfBirth: String, dateOfExpiry: String, generation: Int = 1): Chip {
    val chip = Chip()
    val seed = MessageDigest.getInstance("SHA-1").digest(mrz.substring(1, mrz.length - 1).toByteArray()).copyOf(16)
    val applet = chip.applet(ChipSession.EDL_APPLET) { bacSeed = seed }
    val holder = IdCards.run {
        TLVUtil.wrapDO(NLD_DOCUMENT_NUMBER, documentNumber.toByteArray()) + TLVUtil.wrapDO(NLD_DATE_OF_BIRTH, dateOfBirth.toByteArray()) +
            TLVUtil.wrapDO(NLD_DATE_OF_EXPIRY, dateOfExpiry.toByteArray())
    }
    val keys = if (generation == 1) Lds.rsaKeyPair() else Lds.ecKeyPair()
    applet.aaKey = keys.private
    val groups = linkedMapOf(
        1 to TLVUtil.wrapDO(0x61, holder), 5 to TLVUtil.wrapDO(0x67, Lds.faceJpeg()), 6 to TLVUtil.wrapDO(0x75, Lds.faceJpeg(40, 12)),
        12 to TLVUtil.wrapDO(0x71, byteArrayOf(0)), 13 to Lds.dg15(keys.public)
    )
    if (generation != 1) groups[14] = Lds.dg14(ActiveAuthenticationInfo(ActiveAuthenticationInfo.ECDSA_PLAIN_SHA256_OID))
    for ((number, bytes) in groups) applet.put(number, bytes)
    applet.put(0x1E, Lds.com(groups.keys))
    applet.put(0x1D, Lds.sod(groups))
    return chip
}

/** An Oman ID card that opens to BAC with these values and holds DG1, DG2, DG4, DG6, DG11 and DG13 (no DG10). */
fun omanIdChip(documentNumber: String, dateOfBirth: String, dateOfExpiry: String): Chip {
    val chip = Chip()
    val applet = chip.applet(Lds.ICAO_AID) { bac(documentNumber, dateOfBirth, dateOfExpiry) }
    // The card's text is UTF-16LE (Dg13File's charset).
    val text = { tag: Int, value: String -> IdCards.dataObject(tag, value.toByteArray(Charsets.UTF_16LE)) }
    val files = IdCards.run {
        mapOf(
            1 to text(OMN_DOCUMENT_NUMBER, documentNumber) + text(OMN_DATE_OF_BIRTH, dateOfBirth) + text(OMN_DATE_OF_EXPIRY, dateOfExpiry),
            2 to dataObject(0x1D20, Lds.faceJpeg()), 4 to text(0x1D40, "ERIKSSON ANNA"), 6 to text(0x1D60, "MUSCAT"),
            11 to text(0x1DB0, "SMITH STREET 1"),
            13 to text(0xAD2D, "FATHER") + dataObject(0x2D2E, byteArrayOf(0x12, 0x34)) + dataObject(0x4D2F, byteArrayOf(0x20, 0x20, 1, 1)) +
                dataObject(0x4D30, byteArrayOf(0x20, 0x30, 1, 1))
        )
    }
    for ((number, bytes) in files) applet.put(LDSFileUtil.lookupFIDByDataGroupNumber(number).toInt(), IdCards.file(number, bytes))
    return chip
}

/**
 * A UAE ID card of [version] holding [documentNumber] in its MRZ (DG1) and the dates (YYMMDD, kept as YYYYMMDD) in DG3.
 * Version 1 opens its primary applet to BAC with these values and keeps 0A02 and 0A03 in a secondary applet; version 2
 * has no access control and keeps them in the primary one. 0207 is absent.
 */
fun uaeIdChip(documentNumber: String, dateOfBirth: String, dateOfExpiry: String, version: Int = 1): Chip {
    val chip = Chip()
    val primary = chip.applet(IdCardReader.APPLET_PRIMARY) { selectData = byteArrayOf(version.toByte()) }
    if (version == 1) primary.bac(documentNumber, dateOfBirth, dateOfExpiry)
    val secondary = if (version == 1) chip.applet(IdCardReader.APPLET_SECONDARY) else primary
    primary.put(0x0201, Lds.dg1(Lds.mrz(documentNumber, dateOfBirth, dateOfExpiry, "ID", "ARE")))
    IdCards.run {
        primary.put(0x0202, file(2, dataObject(0x0201, "ERIKSSON ANNA")))
        primary.put(0x0203, file(3, dataObject(DG3File.DATE_OF_BIRTH, "19$dateOfBirth") + dataObject(DG3File.EXPIRY_DATE, "20$dateOfExpiry")))
        primary.put(0x0205, file(5, dataObject(0x0501, "DUBAI")))
        primary.put(0x0206, file(6, dataObject(0x0601, "ABU DHABI")))
        secondary.put(0x0A02, file(2, dataObject(0x0A21, Lds.certificate(Lds.rsaKeyPair()).encoded)))
        secondary.put(0x0A03, file(3, dataObject(0x0A31, Lds.faceJpeg(40, 12))))
    }
    return chip
}
