// Test data for the chip stand-in: Bahrain, Qatar and Saudi ID cards (their formats are not in the source), with files
// in the formats the SDK's card classes and parsers read, answering the commands those classes send.
package stubs.chip

import app.identity.CardSession
import app.identity.PassportApplet
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.Util
import org.jmrtd.lds.icao.DG11File

object BhrCard {
    const val APP1 = 0x0101
    const val APP2 = 0x0301

    /** The two applications' files by number, each one data object (tag 0x61); dates are yyyyMMdd. */
    fun files(documentNumber: String, dateOfBirth: String, dateOfExpiry: String): Map<Int, MutableMap<Int, ByteArray>> = mapOf(
        APP1 to mutableMapOf(
            1 to (documentNumber.padEnd(9) + dateOfBirth + "AL-KHALIFA<<FATIMA").toByteArray(),
            2 to (dateOfExpiry + "20210630").toByteArray(),
            3 to Lds.faceJpeg(),
            5 to fixedWidth(
                "fatima@example.com" to 64, "" to 36, "" to 5, "12" to 4, "345" to 7, "678" to 6, "Road 678" to 62,
                "طريق ٦٧٨" to 128, "901" to 4, "Manama" to 64, "المنامة" to 128, "" to 4
            ),
            6 to "SIGNATURE IMAGE".repeat(20).toByteArray(),
            8 to "EMPLOYER: NONE".toByteArray()
        ),
        APP2 to mutableMapOf(1 to "APP2 FILE 1 ".repeat(30).toByteArray(), 2 to "APP2 FILE 2".toByteArray())
    ).mapValues { (_, folder) -> folder.mapValuesTo(mutableMapOf()) { TLVUtil.wrapDO(0x61, it.value) } }

    /** The card: the ICAO applet, opened by BAC with the SDK's default key; the applications are folders selected by id. */
    fun chip(files: Map<Int, Map<Int, ByteArray>>): Chip {
        val chip = Chip()
        var folder: Map<Int, ByteArray>? = null
        var file: ByteArray? = null
        chip.applet(Lds.ICAO_AID) {
            bacSeed = PassportApplet.DEFAULT_BAC_KEY.key
            handlers += handler@{ c, command ->
                if (command.ins != 0xA4 && command.ins != 0xB0 || command.ins == 0xA4 && command.p1 == 0x04) return@handler null
                if (!c.isSecured) return@handler Response(sw = 0x6982)
                if (command.ins == 0xB0) return@handler readBlock(file ?: return@handler Response(sw = 0x6986), command)
                val fid = fid(command)
                when {
                    fid in files -> { folder = files[fid]; file = null; Response() }
                    folder?.get(fid) != null -> { file = folder!![fid]; Response() }
                    else -> Response(sw = 0x6A82)
                }
            }
        }
        return chip
    }

    private fun fixedWidth(vararg fields: Pair<String, Int>): ByteArray =
        fields.map { (value, width) -> value.toByteArray().copyOf(width).also { it.fill(' '.code.toByte(), value.toByteArray().size) } }
            .reduce(ByteArray::plus)
}

/** Qatar ID: no access control; part p of file f is the file f * 0x100 + p. Info: (tag, length) pairs over the fields' text. */
fun qatIdChip(documentNumber: String, dateOfBirth: String, dateOfExpiry: String): Chip = Chip().apply {
    val info = listOf(4 to "AL-THANI<<MARYAM", 1 to documentNumber, 2 to dateOfBirth, 3 to dateOfExpiry)
    val photo = Lds.faceJpeg()
    applet(Lds.ICAO_AID) {
        put(0x0001, info.flatMap { (tag, text) -> listOf(tag.toByte(), text.toByteArray().size.toByte()) }.toByteArray())
        put(0x0002, info.joinToString("") { it.second }.toByteArray())
        put(0x0101, byteArrayOf(5, (photo.size shr 8).toByte(), photo.size.toByte()))
        put(0x0102, photo)
    }
}

/**
 * Saudi ID: opens to a key seed derived from its ID number alone; files 0011 (ICAO DG11 with the ID number and birth
 * date), 0013 (optional) and 0018 are readable only after the reading options (CLA 80, INS 10) were set.
 */
fun sauIdChip(idNumber: String, dateOfBirth: String, dg13: Boolean = true): Chip = Chip().apply {
    var prepared = false
    applet(Lds.ICAO_AID) {
        bacSeed = Util.computeKeySeed(idNumber, "SHA-1", true)
        put(0x0011, DG11File("AL-SAUD<<NOURA", emptyList(), idNumber, dateOfBirth, listOf("RIYADH"), listOf("KING FAHD RD 1"), null, null, null, null, null, emptyList(), null).encoded)
        if (dg13) put(0x0013, TLVUtil.wrapDO(0x6D, "SPONSOR 7001234567".toByteArray()))
        put(0x0018, TLVUtil.wrapDO(0x78, Lds.faceJpeg()))
        handlers += { chip, command ->
            when {
                command.cla == 0x80 && command.ins == 0x10 -> when {
                    !chip.isSecured -> Response(sw = 0x6982)
                    !command.data.contentEquals(CardSession.READ_OPTIONS) -> Response(sw = 0x6A80)
                    else -> Response().also { prepared = true }
                }
                command.ins == 0xA4 && command.p1 == 0x04 -> null.also { prepared = false }
                (command.ins == 0xA4 || command.ins == 0xB0) && !prepared -> Response(sw = 0x6985)
                else -> null
            }
        }
    }
}

private fun fid(command: CommandAPDU) = (command.data[0].toInt() and 0xFF shl 8) or (command.data[1].toInt() and 0xFF)

/** READ BINARY of the selected file at the command's offset, as the built-in one answers. */
private fun readBlock(file: ByteArray, command: CommandAPDU): Response {
    val offset = (command.p1 shl 8) or command.p2
    if (offset > file.size) return Response(sw = 0x6B00)
    val end = minOf(file.size, offset + command.ne)
    return Response(file.copyOfRange(offset, end), if (end - offset < command.ne) 0x6282 else 0x9000)
}
