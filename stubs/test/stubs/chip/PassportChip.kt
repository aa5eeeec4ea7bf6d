// Test data for the chip stand-in: real LDS files (COM, DG1, DG2, DG11, DG12, DG14, DG15, SOD) made with JMRTD's own
// classes, with keys and a document signer certificate that the run generates.
package stubs.chip

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

/**
 * Supplies the encoded files, keys, MRZ and face image that passportChip loads into the applet.
 * passportChip gathers data group number to file bytes in insertion order, then writes COM from
 * those numbers and SOD from SHA-256 hashes of those same bytes. COM and SOD are therefore built
 * only after every group is added; a group put in later would be missing from both. Each call to
 * rsaKeyPair, ecKeyPair or sod with its default signer makes fresh keys.
 */
object Lds {
    /** The ICAO eMRTD applet. */
    val ICAO_AID = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01)

    fun rsaKeyPair(bits: Int = 1024): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

    fun ecKeyPair(curve: String = "secp256r1"): KeyPair =
        KeyPairGenerator.getInstance("EC", Util.getBouncyCastleProvider()).apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()

    /** A passport (TD3) MRZ for document codes starting with P, an ID card (TD1) MRZ otherwise. Dates are YYMMDD. */
    fun mrz(
        documentNumber: String, dateOfBirth: String, dateOfExpiry: String, documentCode: String = "P<",
        issuingState: String = "UTO", surname: String = "ERIKSSON", givenNames: String = "ANNA MARIA", gender: Gender = Gender.FEMALE
    ): MRZInfo = if (documentCode.startsWith("P"))
        MRZInfo.createTD3MRZInfo(documentCode, issuingState, surname, givenNames, documentNumber, issuingState, dateOfBirth, gender, dateOfExpiry, "")
    else
        MRZInfo.createTD1MRZInfo(documentCode, issuingState, documentNumber, "", dateOfBirth, gender, dateOfExpiry, issuingState, "", surname, givenNames)

    fun com(dataGroups: Collection<Int>): ByteArray =
        COMFile("1.7", "4.0.0", dataGroups.map { LDSFileUtil.lookupTagByDataGroupNumber(it) }.toIntArray()).encoded

    fun dg1(mrz: MRZInfo): ByteArray = DG1File(mrz).encoded

    fun dg2(jpeg: ByteArray = faceJpeg(), width: Int = 24, height: Int = 32): ByteArray {
        val image = FaceImageInfo(
            Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
            FaceImageInfo.EXPRESSION_UNSPECIFIED.toInt(), intArrayOf(0, 0, 0), intArrayOf(0, 0, 0),
            FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_UNSPECIFIED,
            0, 0, emptyArray(), width, height, ByteArrayInputStream(jpeg), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG
        )
        return DG2File(listOf(FaceInfo(listOf(image)))).encoded
    }

    fun dg11(fullName: String = "ERIKSSON<<ANNA<MARIA", placeOfBirth: String = "ZENITH", address: String = "SMITH STREET 1"): ByteArray =
        DG11File(fullName, emptyList(), null, null as String?, listOf(placeOfBirth), listOf(address), null, null, null, null, null, emptyList(), null).encoded

    fun dg12(issuingAuthority: String = "UTOPIA", dateOfIssue: String = "20200101"): ByteArray =
        DG12File(issuingAuthority, dateOfIssue, emptyList(), null, null, null, null, null as String?, null).encoded

    fun dg14(vararg infos: SecurityInfo): ByteArray = DG14File(infos.toList()).encoded

    fun dg15(key: PublicKey): ByteArray = DG15File(key).encoded

    /** EF.SOD over the data groups (number to file bytes), SHA-256 hashes signed by [signer] under a made-up certificate. */
    fun sod(dataGroups: Map<Int, ByteArray>, signer: KeyPair = rsaKeyPair(2048)): ByteArray {
        val hashes = dataGroups.mapValues { MessageDigest.getInstance("SHA-256").digest(it.value) }
        return SODFile("SHA-256", "SHA256withRSA", hashes, signer.private, certificate(signer)).encoded
    }

    fun certificate(keys: KeyPair, name: String = "CN=Document Signer,C=UT"): X509Certificate {
        val now = System.currentTimeMillis()
        // The certificate is self-signed, with the same name as subject and issuer and serial 1,
        // and is valid from one day back for 3650 days. It is signed with SHA256withRSA, so keys
        // must be an RSA pair.
        val holder = JcaX509v3CertificateBuilder(
            X500Name(name), BigInteger.ONE, Date(now - 86_400_000L), Date(now + 3_650L * 86_400_000L), X500Name(name), keys.public
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    fun faceJpeg(width: Int = 24, height: Int = 32): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, (x * 10 shl 16) or (y * 8 shl 8) or 0x80)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}

/**
 * An ICAO chip (passport, or ID card for another document code) that opens to BAC with these MRZ values and holds
 * COM, DG1, DG2, the asked-for optional groups and SOD. Active authentication puts an RSA key in DG15, or an EC key
 * whose algorithm DG14 names; chip authentication puts an EC key (id-CA-ECDH-3DES-CBC-CBC, key id 1) in DG14.
 */
fun passportChip(
    documentNumber: String, dateOfBirth: String, dateOfExpiry: String, documentCode: String = "P<",
    activeAuthentication: Boolean = false, chipAuthentication: Boolean = false, dg11: Boolean = false, dg12: Boolean = false,
    ecActiveAuthentication: Boolean = false
): Chip {
    val chip = Chip()
    val applet = chip.applet(Lds.ICAO_AID) { bac(documentNumber, dateOfBirth, dateOfExpiry) }
    val groups = linkedMapOf(1 to Lds.dg1(Lds.mrz(documentNumber, dateOfBirth, dateOfExpiry, documentCode)), 2 to Lds.dg2())
    if (dg11) groups[11] = Lds.dg11()
    if (dg12) groups[12] = Lds.dg12()
    if (chipAuthentication) {
        val keys = Lds.ecKeyPair()
        applet.caKey = keys
        applet.caKeyId = BigInteger.ONE
        groups[14] = Lds.dg14(
            ChipAuthenticationPublicKeyInfo(keys.public, applet.caKeyId),
            ChipAuthenticationInfo(applet.caOid, ChipAuthenticationInfo.VERSION_1, applet.caKeyId)
        )
    }
    if (activeAuthentication) {
        val keys = if (ecActiveAuthentication) Lds.ecKeyPair() else Lds.rsaKeyPair()
        applet.aaKey = keys.private
        groups[15] = Lds.dg15(keys.public)
        if (ecActiveAuthentication) groups[14] = Lds.dg14(ActiveAuthenticationInfo(ActiveAuthenticationInfo.ECDSA_PLAIN_SHA256_OID))
    }
    for ((number, bytes) in groups) {
        val fid = LDSFileUtil.lookupFIDByDataGroupNumber(number)
        applet.put(fid.toInt(), bytes, LDSFileUtil.lookupSFIByFID(fid))
    }
    applet.put(PassportService.EF_COM.toInt(), Lds.com(groups.keys), PassportService.SFI_COM.toInt())
    applet.put(PassportService.EF_SOD.toInt(), Lds.sod(groups), PassportService.SFI_SOD.toInt())
    return chip
}
