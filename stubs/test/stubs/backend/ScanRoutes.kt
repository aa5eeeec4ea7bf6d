// Part of the backend stand-in: the document scan (OCR) call. The fields it "reads" off the images
// are those the run registered for the session's document; the checks run on the request itself.
package stubs.backend

import io.talbevo.sdk.core.domain.model.DocumentType
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import stubs.backend.Backend.Response

object ScanRoutes {

    /**
     * Registers what the document of [type] shows, front and back: the fields the scan call returns
     * (documentNumber, names, dateOfBirth and dateOfExpiry as yyMMdd, issuer, documentCode,
     * chipAvailable, ...).
     */
    fun Backend.Session.registerDocument(type: DocumentType, front: Map<String, Any?>, back: Map<String, Any?> = emptyMap()) {
        data["scan.$type"] = front to back
    }

    fun install(backend: Backend) {
        backend.route("POST", "api/v2/scan") { request, _ ->
            val type = DocumentType.valueOf(String(request.parts["documentType"] ?: throw IllegalArgumentException("documentType missing")))
            val front = request.parts["frontImage"] ?: throw IllegalArgumentException("frontImage missing")
            val back = request.parts["backImage"]
            val pdf = isPdf(front)
            require(pdf || isImage(front)) { "frontImage is neither an image nor a PDF" }
            require(back == null || isImage(back)) { "backImage is not an image" }
            // A PDF holds every page; photos of a two-sided document need both sides.
            require(pdf || type.singleSideDocument || back != null) { "backImage missing" }

            @Suppress("UNCHECKED_CAST")
            val fields = backend.session(request.token).data["scan.$type"] as Pair<Map<String, Any?>, Map<String, Any?>>?
            if (fields == null || !readable(front) || (back != null && !readable(back))) {
                return@route Response.error(400, "SCAN_DOCUMENT_NOT_RECOGNIZED", "The document could not be recognised")
            }
            val all = fields.first + fields.second
            val today = LocalDate.now()
            val expiry = (all["dateOfExpiry"] as String?)?.let { date(it, today.plusYears(50)) }
            if (expiry != null && expiry.isBefore(today) && request.query["disableExpiryValidation"]?.single() != "true") {
                return@route Response.error(400, "SCAN_DOCUMENT_EXPIRED", "The document expired on $expiry")
            }
            val minimumAge = request.query["enableAgeVerification"]?.single()?.toInt()
            val birth = (all["dateOfBirth"] as String?)?.let { date(it, today) }
            if (minimumAge != null && (birth == null || ChronoUnit.YEARS.between(birth, today) < minimumAge)) {
                return@route Response.error(400, "SCAN_DOCUMENT_AGE_VERIFICATION_FAILED", "The holder is younger than $minimumAge")
            }
            val backFields = if (back != null || pdf) fields.second else emptyMap()
            val session = backend.session(request.token)
            session.steps += "scan"
            // The chip reading routes compare the chip's data with the scan's (documentNumber, dateOfBirth, dateOfExpiry).
            session.data[ReadRoutes.SCANNED] = fields.first + backFields
            Response.json(mapOf(
                "requireManualReview" to false,
                "front" to fields.first,
                "back" to backFields
            ))
        }
    }

    private fun isPdf(bytes: ByteArray) = String(bytes, 0, minOf(5, bytes.size), Charsets.ISO_8859_1) == "%PDF-"

    private fun isImage(bytes: ByteArray) =
        (bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) ||
            (bytes.size > 8 && String(bytes, 1, 3, Charsets.ISO_8859_1) == "PNG")

    /** An image must decode; a PDF must be complete (end with its %%EOF marker). */
    private fun readable(bytes: ByteArray) =
        if (isPdf(bytes)) String(bytes, Charsets.ISO_8859_1).trimEnd().endsWith("%%EOF")
        else ImageIO.read(ByteArrayInputStream(bytes)) != null

    /** A yyMMdd date, in the century that puts it no later than [latest]. */
    private fun date(yyMMdd: String, latest: LocalDate): LocalDate {
        val date = LocalDate.parse("20$yyMMdd", DateTimeFormatter.ofPattern("yyyyMMdd"))
        return if (date.isAfter(latest)) date.minusYears(100) else date
    }
}
