// Stand-in for a contactless identity-document chip (there is no device here): applets by AID hold files by FID,
// and the chip answers SELECT, BAC with 3DES secure messaging, READ BINARY, INTERNAL AUTHENTICATE and EAC chip authentication.
package stubs.chip

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateKey
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.protocol.BACProtocol

/** A plain (unwrapped) response: data and status word. */
class Response(val data: ByteArray = ByteArray(0), val sw: Int = 0x9000) {
    fun bytes() = data + byteArrayOf((sw shr 8).toByte(), sw.toByte())
}

/**
 * One application on the chip. Its files are readable at once when [bacSeed] is null, else only under the
 * secure messaging that BAC opens. [handlers] answer commands before the built-in ones (null: not mine).
 */
class Applet(val aid: ByteArray) {
    val files = HashMap<Int, ByteArray>()
    val sfis = HashMap<Int, Int>()
    var bacSeed: ByteArray? = null
    /** The data the applet answers its selection with (the UAE card's version). */
    var selectData = ByteArray(0)
    /** Active authentication key: RSA signs ISO 9796-2 scheme 1 with [aaDigest]; EC signs with [aaSignatureAlgorithm]. */
    var aaKey: PrivateKey? = null
    var aaDigest = "SHA-1"
    var aaSignatureAlgorithm = "SHA256withECDSA"
    /** Chip authentication key pair (EC), its key id and protocol OID as DG14 lists them. */
    var caKey: KeyPair? = null
    var caKeyId: BigInteger? = null
    var caOid = SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC
    val handlers = mutableListOf<(Chip, CommandAPDU) -> Response?>()

    fun put(fid: Int, bytes: ByteArray, sfi: Int? = null) {
        files[fid] = bytes
        if (sfi != null) sfis[sfi] = fid
    }

    /** The BAC key seed the chip derives from its own MRZ data, as the terminal does. */
    fun bac(documentNumber: String, dateOfBirth: String, dateOfExpiry: String) {
        bacSeed = BACKey(documentNumber, dateOfBirth, dateOfExpiry).key
    }
}

class Chip {
    val applets = mutableListOf<Applet>()
    /** Every command the chip received, unwrapped, in order. */
    val commands = mutableListOf<CommandAPDU>()

    var selected: Applet? = null
        private set
    var selectedFile: Int? = null
        private set
    private var channel: SecureChannel? = null
    private var nextChannel: SecureChannel? = null
    private var challenge: ByteArray? = null
    private val random = SecureRandom()

    /** True while secure messaging (after BAC) is on. */
    val isSecured get() = channel != null

    fun applet(aid: ByteArray, setup: Applet.() -> Unit = {}): Applet = Applet(aid).apply(setup).also { applets += it }

    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        val command = CommandAPDU(apdu)
        val current = channel
        val answer = if (command.cla and 0x0C == 0x0C) {
            val plain = current?.unwrap(command)
            if (plain == null) {
                channel = null
                return Response(sw = 0x6988).bytes()
            }
            commands += plain
            current.wrap(process(plain))
        } else {
            // A plain command ends secure messaging, as on a real chip.
            channel = null
            commands += command
            process(command).bytes()
        }
        nextChannel?.let { channel = it; nextChannel = null }
        return answer
    }

    private fun process(command: CommandAPDU): Response {
        selected?.handlers?.forEach { handler -> handler(this, command)?.let { return it } }
        return when (command.ins) {
            0xA4 -> select(command)
            0xB0 -> readBinary(command)
            0x84 -> getChallenge()
            0x82 -> mutualAuthenticate(command)
            0x88 -> internalAuthenticate(command)
            0x22 -> setKeyAgreementTemplate(command)
            else -> Response(sw = 0x6D00)
        }
    }

    private fun readable(applet: Applet) = applet.bacSeed == null || channel != null

    private fun select(command: CommandAPDU): Response {
        val data = command.data
        if (command.p1 == 0x04) {
            val applet = applets.firstOrNull { it.aid.contentEquals(data) } ?: return Response(sw = 0x6A82)
            channel = null
            selected = applet
            selectedFile = null
            return Response(applet.selectData)
        }
        val applet = selected ?: return Response(sw = 0x6A82)
        if (command.p1 != 0x00 && command.p1 != 0x02 || data.size != 2) return Response(sw = 0x6A86)
        if (!readable(applet)) return Response(sw = 0x6982)
        val fid = (data[0].toInt() and 0xFF shl 8) or (data[1].toInt() and 0xFF)
        if (fid !in applet.files) return Response(sw = 0x6A82)
        selectedFile = fid
        return Response()
    }

    private fun readBinary(command: CommandAPDU): Response {
        val applet = selected ?: return Response(sw = 0x6986)
        if (!readable(applet)) return Response(sw = 0x6982)
        val offset = if (command.p1 and 0x80 != 0) {
            selectedFile = applet.sfis[command.p1 and 0x1F] ?: return Response(sw = 0x6A82)
            command.p2
        } else {
            (command.p1 shl 8) or command.p2
        }
        val file = applet.files[selectedFile ?: return Response(sw = 0x6986)] ?: return Response(sw = 0x6A82)
        if (offset > file.size) return Response(sw = 0x6B00)
        val end = minOf(file.size, offset + command.ne)
        return Response(file.copyOfRange(offset, end), if (end - offset < command.ne) 0x6282 else 0x9000)
    }

    private fun getChallenge(): Response = Response(ByteArray(8).also(random::nextBytes).also { challenge = it })

    /** BAC: checks the terminal's cryptogram against the applet's key seed and opens secure messaging. */
    private fun mutualAuthenticate(command: CommandAPDU): Response {
        val seed = selected?.bacSeed ?: return Response(sw = 0x6985)
        val rndIcc = challenge ?: return Response(sw = 0x6985)
        val data = command.data
        if (data.size != 40) return Response(sw = 0x6700)
        val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
        val kMac = Util.deriveKey(seed, Util.MAC_MODE)
        val eIfd = data.copyOf(32)
        if (!mac(kMac, eIfd).contentEquals(data.copyOfRange(32, 40))) return Response(sw = 0x6982)
        val s = desede(Cipher.DECRYPT_MODE, kEnc, eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return Response(sw = 0x6982)
        val rndIfd = s.copyOf(8)
        val kIfd = s.copyOfRange(16, 32)
        val kIcc = ByteArray(16).also(random::nextBytes)
        val eIcc = desede(Cipher.ENCRYPT_MODE, kEnc, rndIcc + rndIfd + kIcc)
        val sessionSeed = ByteArray(16) { (kIfd[it].toInt() xor kIcc[it].toInt()).toByte() }
        challenge = null
        nextChannel = SecureChannel(
            Util.deriveKey(sessionSeed, Util.ENC_MODE),
            Util.deriveKey(sessionSeed, Util.MAC_MODE),
            BACProtocol.computeSendSequenceCounter(rndIcc, rndIfd)
        )
        return Response(eIcc + mac(kMac, eIcc))
    }

    /** Active authentication: signs the terminal's challenge with the applet's private key. */
    private fun internalAuthenticate(command: CommandAPDU): Response {
        val applet = selected ?: return Response(sw = 0x6986)
        val key = applet.aaKey ?: return Response(sw = 0x6D00)
        if (!readable(applet)) return Response(sw = 0x6982)
        val challenge = command.data
        if (key is RSAPrivateKey) {
            // ISO 9796-2 scheme 1, partial recovery: 6A || M1 || H(M1 || challenge) || trailer.
            val digest = MessageDigest.getInstance(applet.aaDigest)
            val trailer = if (applet.aaDigest == "SHA-1") byteArrayOf(0xBC.toByte()) else byteArrayOf(0x34, 0xCC.toByte())
            val size = (key.modulus.bitLength() + 7) / 8
            val m1 = ByteArray(size - 1 - digest.digestLength - trailer.size).also(random::nextBytes)
            digest.update(m1)
            val block = byteArrayOf(0x6A) + m1 + digest.digest(challenge) + trailer
            return Response(Util.i2os(BigInteger(1, block).modPow(key.privateExponent, key.modulus), size))
        }
        val signature = Signature.getInstance(applet.aaSignatureAlgorithm, Util.getBouncyCastleProvider())
        signature.initSign(key)
        signature.update(challenge)
        val size = ((key as ECPrivateKey).params.curve.field.fieldSize + 7) / 8
        return Response(Util.getRawECDSASignature(signature.sign(), size))
    }

    /**
     * EAC chip authentication with 3DES (MSE:Set KAT, which JMRTD's doEACCA sends for the id-CA-*-3DES OIDs):
     * ECDH between the applet's key and the terminal's ephemeral key, then secure messaging restarts with
     * the derived keys and a zero counter.
     */
    private fun setKeyAgreementTemplate(command: CommandAPDU): Response {
        if (command.p1 != 0x41 || command.p2 != 0xA6) return Response(sw = 0x6A86)
        val applet = selected ?: return Response(sw = 0x6986)
        val keyPair = applet.caKey ?: return Response(sw = 0x6A88)
        if (channel == null) return Response(sw = 0x6982)
        val objects = dataObjects(command.data)
        val keyData = objects[0x91] ?: return Response(sw = 0x6A80)
        val keyId = objects[0x84]
        if (keyId != null && BigInteger(1, keyId) != applet.caKeyId) return Response(sw = 0x6A88)
        val publicKey = keyPair.public as ECPublicKey
        val bc = Util.getBouncyCastleProvider()
        val terminalKey = KeyFactory.getInstance("EC", bc).generatePublic(ECPublicKeySpec(Util.os2ECPoint(keyData), publicKey.params))
        val agreement = KeyAgreement.getInstance("ECDH", bc)
        agreement.init(keyPair.private)
        agreement.doPhase(terminalKey, true)
        val secret = agreement.generateSecret()
        val cipher = ChipAuthenticationInfo.toCipherAlgorithm(applet.caOid)
        val keyLength = ChipAuthenticationInfo.toKeyLength(applet.caOid)
        nextChannel = SecureChannel(
            Util.deriveKey(secret, cipher, keyLength, Util.ENC_MODE),
            Util.deriveKey(secret, cipher, keyLength, Util.MAC_MODE),
            0L
        )
        return Response()
    }
}

/** The chip's side of 3DES secure messaging (ICAO 9303 part 11): checks and opens commands, seals responses. */
class SecureChannel(private val ksEnc: SecretKey, private val ksMac: SecretKey, private var ssc: Long) {

    /** The plain command, or null when its MAC is wrong. */
    fun unwrap(command: CommandAPDU): CommandAPDU? {
        ssc++
        val data = command.data
        val objects = dataObjects(data)
        val macStart = data.size - 10
        if (macStart < 0 || data[macStart] != 0x8E.toByte()) return null
        val header = Util.pad(byteArrayOf(command.cla.toByte(), command.ins.toByte(), command.p1.toByte(), command.p2.toByte()), 8)
        val macInput = Util.pad(counter() + header + data.copyOf(macStart), 8)
        if (!Util.getMac("ISO9797Alg3Mac", ksMac).doFinal(macInput).contentEquals(objects[0x8E])) return null
        val body = objects[0x87]?.let { Util.unpad(desede(Cipher.DECRYPT_MODE, ksEnc, it.copyOfRange(1, it.size))) } ?: ByteArray(0)
        val le = objects[0x97]?.fold(0) { acc, b -> acc shl 8 or (b.toInt() and 0xFF) }?.let { if (it == 0) 256 else it } ?: 0
        return CommandAPDU(command.cla and 0xF3, command.ins, command.p1, command.p2, body, le)
    }

    fun wrap(response: Response): ByteArray {
        ssc++
        val do87 = if (response.data.isEmpty()) ByteArray(0)
        else TLVUtil.wrapDO(0x87, byteArrayOf(1) + desede(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(response.data, 8)))
        val do99 = byteArrayOf(0x99.toByte(), 2, (response.sw shr 8).toByte(), response.sw.toByte())
        val cc = Util.getMac("ISO9797Alg3Mac", ksMac).doFinal(Util.pad(counter() + do87 + do99, 8))
        return Response(do87 + do99 + byteArrayOf(0x8E.toByte(), 8) + cc, response.sw).bytes()
    }

    private fun counter() = ByteBuffer.allocate(8).putLong(ssc).array()
}

private fun desede(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
    Util.getCipher("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

private fun mac(key: SecretKey, data: ByteArray): ByteArray = Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(data, 8))

/** The top-level data objects of a command body (one-byte tags, BER lengths) by tag. */
private fun dataObjects(data: ByteArray): Map<Int, ByteArray> {
    val objects = HashMap<Int, ByteArray>()
    var i = 0
    while (i + 1 < data.size) {
        val tag = data[i++].toInt() and 0xFF
        var length = data[i++].toInt() and 0xFF
        if (length > 0x80) {
            val count = length and 0x7F
            length = 0
            repeat(count) { length = length shl 8 or (data[i++].toInt() and 0xFF) }
        }
        objects[tag] = data.copyOfRange(i, minOf(data.size, i + length))
        i += length
    }
    return objects
}
