// Part of the backend stand-in: the chip reading calls (POST api/v2/read/...). Each checks the parts it needs, parses
// what the chip gave, checks the data groups against the SOD's hashes and the holder's data against the session's scan.
package stubs.backend

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import org.jmrtd.lds.SODFile
import identity.DG3File
import net.sf.scuba.tlv.TLVInputStream
import org.jmrtd.lds.icao.DG1File
import stubs.backend.Backend.Response
import stubs.chip.IdCards

object ReadRoutes {
    /** Key of the session's record under which the scan's fields are kept (documentNumber, dateOfBirth, dateOfExpiry). */
    const val SCANNED = "scan"

    /** The holder's data as the chip gave it; dates YYMMDD, null when the document's files don't hold them. */
    class Holder(val documentNumber: String, val dateOfBirth: String?, val dateOfExpiry: String?)

    /** A read the server refuses: 400 with this code. */
    class Refused(val code: String, message: String) : Exception(message)

    fun install(backend: Backend) {
        val icao = listOf("dg1", "dg2", "dg11", "dg12")
        icaoRoute(backend, "passport", listOf("dg1", "dg2"))
        for (document in listOf("dza/id", "tur/id", "sen/id")) icaoRoute(backend, document, icao + "dg15")
        icaoRoute(backend, "gha/id", icao + "dg14")
        nldLicenceRoute(backend)
        omanIdRoute(backend)
        uaeIdRoute(backend)
    }

    /** A read route whose parts are ICAO data groups `dg<n>` (empty when the chip has none) and `sod`. */
    fun icaoRoute(backend: Backend, document: String, groups: List<String>) = route(backend, document, groups + "sod") { parts ->
        val dataGroups = groups.filter { parts.getValue(it).isNotEmpty() }.associate { it.removePrefix("dg").toInt() to parts.getValue(it) }
        checkHashes(parts.getValue("sod"), dataGroups)
        val mrz = DG1File(ByteArrayInputStream(parts.getValue("dg1"))).mrzInfo
        Holder(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
    }

    /**
     * POST api/v2/read/[document]: every part in [parts] must be there; [read] parses them into the holder's data (or
     * throws [Refused]), which must match the session's scan. The read is recorded in the session (step and data "read").
     */
    fun route(backend: Backend, document: String, parts: List<String>, read: (Map<String, ByteArray>) -> Holder) =
        backend.route("POST", "api/v2/read/$document") { request, _ ->
            val missing = parts - request.parts.keys
            require(missing.isEmpty()) { "missing parts: $missing" }
            val session = backend.session(request.token)
            try {
                val holder = read(request.parts)
                matchScan(session.data[SCANNED] as? Map<*, *>, holder)
                session.steps += "read/$document"
                session.data["read"] = mapOf("document" to document, "documentNumber" to holder.documentNumber, "parts" to parts)
                Response(204)
            } catch (e: Refused) {
                Response.error(400, e.code, e.message!!)
            }
        }

    /** Each data group's hash must be the one the SOD lists for it. */
    fun checkHashes(sod: ByteArray, dataGroups: Map<Int, ByteArray>) {
        val file = SODFile(ByteArrayInputStream(sod))
        val digest = MessageDigest.getInstance(file.digestAlgorithm)
        for ((number, bytes) in dataGroups) {
            val listed = file.dataGroupHashes[number]
            if (listed == null || !listed.contentEquals(digest.digest(bytes))) {
                throw Refused("READ_DOCUMENT_INVALID_SIGNATURE", "DG$number does not match the document security object")
            }
        }
    }

    private fun matchScan(scan: Map<*, *>?, holder: Holder) {
        scan ?: throw Refused("READ_DOCUMENT_VALIDATION_FAILED", "no scanned document in this session")
        // Document numbers without MRZ fillers; dates as YYMMDD whatever their form (2031-01-15, 20310115, 310115).
        val number = { value: Any? -> value?.toString()?.replace("<", "")?.uppercase() }
        val date = { value: Any? -> value?.toString()?.filter(Char::isDigit)?.takeLast(6) }
        val same = number(scan["documentNumber"]) == number(holder.documentNumber) &&
            (holder.dateOfBirth == null || date(scan["dateOfBirth"]) == date(holder.dateOfBirth)) &&
            (holder.dateOfExpiry == null || date(scan["dateOfExpiry"]) == date(holder.dateOfExpiry))
        if (!same) throw Refused("READ_DOCUMENT_VALIDATION_FAILED", "the chip's data does not match the scanned document")
    }

    /** The driving licence: the data groups (DG14 when sent) against the SOD, the holder from DG1 (template 61, two-byte tags). */
    fun nldLicenceRoute(backend: Backend) = route(backend, "nld/dl", listOf("com", "dg1", "dg5", "dg6", "dg12", "dg13", "sod")) { parts ->
        checkHashes(parts.getValue("sod"), listOf(1, 5, 6, 12, 13, 14).filter { "dg$it" in parts }.associateWith { parts.getValue("dg$it") })
        val dg1 = dataObjects(parts.getValue("dg1")).mapValues { String(it.value) }
        IdCards.run { holder(dg1[NLD_DOCUMENT_NUMBER], dg1[NLD_DATE_OF_BIRTH], dg1[NLD_DATE_OF_EXPIRY]) }
    }

    /** The Oman ID card (no SOD): the holder from DG1's tagged data objects. */
    fun omanIdRoute(backend: Backend) = route(backend, "omn/id", listOf("dg1", "dg2", "dg4", "dg6", "dg10", "dg11", "dg13")) { parts ->
        val dg1 = dataObjects(parts.getValue("dg1")).mapValues { String(it.value, Charsets.UTF_16LE) }
        IdCards.run { holder(dg1[OMN_DOCUMENT_NUMBER], dg1[OMN_DATE_OF_BIRTH], dg1[OMN_DATE_OF_EXPIRY]) }
    }

    /** The UAE ID card (no SOD): the document number from the MRZ in idnCn, the dates from nonModifiableData (DG3). */
    fun uaeIdRoute(backend: Backend) = route(
        backend, "uae/id",
        listOf("idnCn", "modifiableData", "nonModifiableData", "homeAddress", "workAddress", "photography", "rootCertificate", "signatureImage")
    ) { parts ->
        val mrz = DG1File(ByteArrayInputStream(parts.getValue("idnCn"))).mrzInfo
        val dg3 = dataObjects(parts.getValue("nonModifiableData")).mapValues { String(it.value) }
        holder(mrz.documentNumber, dg3[DG3File.DATE_OF_BIRTH], dg3[DG3File.EXPIRY_DATE])
    }

    private fun holder(documentNumber: String?, dateOfBirth: String?, dateOfExpiry: String?) =
        Holder(documentNumber ?: throw Refused("READ_DOCUMENT_VALIDATION_FAILED", "the chip's data holds no document number"), dateOfBirth, dateOfExpiry)

    /** A card file (one BER-TLV object) whose content is data objects with two-byte tags and BER lengths, by tag. */
    private fun dataObjects(dataGroup: ByteArray): Map<Int, ByteArray> {
        val file = TLVInputStream(dataGroup.inputStream()).run { readTag(); readLength(); readValue() }
        val objects = HashMap<Int, ByteArray>()
        var i = 0
        while (i < file.size) {
            val tag = (file[i].toInt() and 0xFF shl 8) or (file[i + 1].toInt() and 0xFF)
            var length = file[i + 2].toInt() and 0xFF
            i += 3
            if (length > 0x80) length = (0 until (length and 0x7F)).fold(0) { value, _ -> value shl 8 or (file[i++].toInt() and 0xFF) }
            objects[tag] = file.copyOfRange(i, i + length)
            i += length
        }
        return objects
    }
}
