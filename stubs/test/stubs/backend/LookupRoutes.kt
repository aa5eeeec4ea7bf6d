// Part of the backend stand-in: the identity lookups. A run registers the identities the registry
// holds for a session; each route checks the fields it needs, then answers the matching record or
// ID_NOT_FOUND. IND_ID first sends a one-time code, which reaches the person (the run) through the
// session's SMS outbox.
package stubs.backend

import io.talbevo.sdk.core.domain.model.DocumentType
import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import stubs.backend.Backend.Request
import stubs.backend.Backend.Response

object LookupRoutes {

    private class Otp(val requestId: String, val documentNumber: String, val code: String, val expiresAt: Long)

    private val text: (String) -> Boolean = { it.isNotBlank() && it.length <= 100 }
    private fun digits(lengths: IntRange = 1..32): (String) -> Boolean = { it.length in lengths && it.all(Char::isDigit) }
    private val date: (String) -> Boolean = {
        Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) && runCatching { !LocalDate.parse(it).isAfter(LocalDate.now()) }.getOrDefault(false)
    }
    private val gender: (String) -> Boolean = { it == "M" || it == "F" }
    private val documentNumber = "documentNumber" to digits(12..12)

    private val lookups = mapOf(
        "nga/voter/id" to (DocumentType.NGA_VOTER_ID to listOf("identityNumber" to text, "firstName" to text, "lastName" to text, "dateOfBirth" to date)),
        "nga/vnin" to (DocumentType.NGA_NIN to listOf("virtualNIN" to digits())),
        "nga/dl" to (DocumentType.NGA_DL to listOf("licenseNumber" to text, "dateOfBirth" to date)),
        "nga/bvn" to (DocumentType.NGA_BVN to listOf("bvn" to digits(11..11), "lastName" to text)),
        "zaf/id" to (DocumentType.ZAF_ID to listOf("identityNumber" to digits())),
        "ind/pan" to (DocumentType.IND_PAN to listOf("documentNumber" to text)),
        "ken/id" to (DocumentType.KEN_ID to listOf("identityNumber" to digits(), "firstName" to text, "lastName" to text, "gender" to gender, "dateOfBirth" to date)),
        "gha/voter/id" to (DocumentType.GHA_VOTER_ID to listOf("voterId" to { v: String -> Regex("[A-Za-z0-9]{10}").matches(v) }, "fullName" to text)),
        "gha/ssnit" to (DocumentType.GHA_SSNIT to listOf("fullName" to text, "dateOfBirth" to date, "socialSecurityNumber" to text)),
        "gha/dl" to (DocumentType.GHA_DL to listOf("fullName" to text, "dateOfBirth" to date, "licenseNumber" to text)),
        "uga/voter/id" to (DocumentType.UGA_VOTER_ID to listOf("documentNumber" to text, "firstName" to text, "lastName" to text)),
    )

    fun install(backend: Backend) {
        for ((path, lookup) in lookups) {
            backend.route("POST", "api/v2/id/lookup/$path") { request, _ ->
                val values = fields(request, lookup.second)
                find(backend.session(request.token), lookup.first, values)?.let { Response.json(it) } ?: notFound()
            }
        }
        // Issues a new code and request id; the newest pair replaces any earlier one.
        backend.route("POST", "api/v2/id/lookup/ind/id/otp") { request, _ ->
            val values = fields(request, listOf(documentNumber))
            val session = backend.session(request.token)
            if (find(session, DocumentType.IND_ID, values) == null) return@route notFound()
            val otp = Otp(UUID.randomUUID().toString(), values.getValue("documentNumber"),
                "%06d".format(random.nextInt(1_000_000)), System.currentTimeMillis() + 600_000)
            session.data["lookup.otp"] = otp
            outbox(session) += otp.code
            Response.json(mapOf("requestId" to otp.requestId, "documentNumber" to otp.documentNumber))
        }
        // Compares without using the code up, so a repeated request gets the same answer.
        backend.route("POST", "api/v2/id/lookup/ind/id") { request, _ ->
            val values = fields(request, listOf(documentNumber, "requestId" to text, "otp" to digits(6..6)))
            val session = backend.session(request.token)
            val otp = session.data["lookup.otp"] as? Otp
            if (otp == null || otp.requestId != values["requestId"] || otp.documentNumber != values["documentNumber"] ||
                otp.code != values["otp"] || System.currentTimeMillis() > otp.expiresAt
            ) return@route Response.error(400, "INVALID_INPUT", "invalid OTP")
            find(session, DocumentType.IND_ID, mapOf("documentNumber" to otp.documentNumber))?.let { Response.json(it) } ?: notFound()
        }
    }

    /** Adds an identity the registry holds for the session (flat fields, as the lookup answers them). */
    fun register(backend: Backend, token: String, type: DocumentType, record: Map<String, String>) {
        records(backend.session(token)) += type to record
    }

    /** The codes sent to the person of the session, oldest first. */
    fun sms(backend: Backend, token: String): List<String> = outbox(backend.session(token)).toList()

    private val random = SecureRandom()

    private fun fields(request: Request, rules: List<Pair<String, (String) -> Boolean>>): Map<String, String> {
        val body = request.json()
        return rules.associate { (name, valid) ->
            val value = body[name] as? String
            require(value != null && valid(value)) { "$name is missing or not valid" }
            name to value
        }
    }

    // The SDK sends every value without spaces, so values are compared without spaces and case.
    private fun find(session: Backend.Session, type: DocumentType, values: Map<String, String>) =
        records(session).firstOrNull { (t, record) ->
            t == type && values.all { (k, v) -> record[k]?.replace(" ", "").equals(v.replace(" ", ""), ignoreCase = true) }
        }?.second

    private fun notFound() = Response.error(400, "ID_NOT_FOUND", "no identity matches the details")

    @Suppress("UNCHECKED_CAST")
    private fun records(session: Backend.Session) = synchronized(session) {
        session.data.getOrPut("lookup.records") { CopyOnWriteArrayList<Pair<DocumentType, Map<String, String>>>() }
    } as MutableList<Pair<DocumentType, Map<String, String>>>

    @Suppress("UNCHECKED_CAST")
    private fun outbox(session: Backend.Session) = synchronized(session) {
        session.data.getOrPut("lookup.sms") { CopyOnWriteArrayList<String>() }
    } as MutableList<String>
}
