// Part of the backend stand-in: the face calls (validate, match, verify and their GET results). The real
// face comparison and liveness can't be had: a plain stand-in compares the live JPEG with the face the
// session holds (16x16 grey thumbnails) and takes a colourless image (a print or a screen) as not live.
package stubs.backend

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.roundToInt
import stubs.backend.Backend.Response

object FaceRoutes {

    /** The session's record: the face it is compared with (JPEG bytes), set by the run or by an enrolment. */
    const val FACE = "face"
    const val ENROLLMENT_ID = "enrollmentIdentifier"
    /** The required level when the call gives none. */
    const val DEFAULT_LEVEL = 5

    fun install(backend: Backend) {
        backend.route("POST", "api/v3/face/t/validate") { request, _ ->
            val enrollFace = request.query["enrollFace"]?.single()?.toBooleanStrict()
                ?: throw IllegalArgumentException("enrollFace missing")
            val levels = listOf("scanMinimumMatchLevel", "readMinimumMatchLevel", "lookupMinimumMatchLevel")
                .mapNotNull { request.query[it]?.single()?.toInt() }
            val session = backend.session(request.token)
            val live = liveImage(request)
            // Within a session the face is compared with the session's face when it holds one.
            val reference = session.data[FACE] as ByteArray?
            val answer = attempt(session, "validate", live, reference, levels.maxOrNull() ?: DEFAULT_LEVEL, reference != null)
            if (answer.status != 200 || !enrollFace) return@route answer
            val id = UUID.randomUUID().toString()
            session.data[FACE] = bytes(request.json()["liveImage1"] as List<*>)
            session.data[ENROLLMENT_ID] = id
            Response.json(mapOf(ENROLLMENT_ID to id))
        }
        backend.route("POST", "api/v3/face/t/match") { request, _ ->
            val session = backend.session(request.token)
            attempt(session, "match", liveImage(request), session.data[FACE] as ByteArray?, level(request), true)
        }
        backend.route("POST", "api/v3/face/t/verify") { request, _ ->
            val id = request.json()[ENROLLMENT_ID] as String? ?: throw IllegalArgumentException("enrollmentIdentifier missing")
            val live = liveImage(request)
            attempt(backend.session(request.token), "verify/$id", live, enrolled(backend, id), level(request), true)
        }
        backend.route("GET", "api/v3/face/t/match") { request, _ ->
            Response.json(mapOf("attempts" to attempts(backend.session(request.token), "match")))
        }
        backend.route("GET", "api/v3/face/t/verify/([^/]+)") { request, match ->
            val id = match.groupValues[1]
            Response.json(mapOf(ENROLLMENT_ID to id, "attempts" to attempts(backend.session(request.token), "verify/$id")))
        }
    }

    /** Judges one capture, records it in the session under its kind, and answers it. */
    private fun attempt(session: Backend.Session, kind: String, live: BufferedImage, reference: ByteArray?, required: Int, compare: Boolean): Response {
        val level = if (reference == null) 0 else matchLevel(live, decode(reference))
        val error = when {
            colourfulness(live) < 4 -> "FACE_LIVENESS_FAILED"
            compare && level < required -> "FACE_NO_MATCH"
            else -> null
        }
        session.steps += "face/$kind"
        session.data.getOrPut("attempts/$kind") { ArrayList<Map<String, Any?>>() }
            .let { @Suppress("UNCHECKED_CAST") (it as MutableList<Map<String, Any?>>) }
            .add(mapOf("matchLevel" to level, "liveness" to (error != "FACE_LIVENESS_FAILED"), "error" to error))
        return if (error != null) Response.error(400, error)
        else Response.json(mapOf("liveness" to true) + if (reference != null) mapOf("matchLevel" to level) else emptyMap())
    }

    private fun attempts(session: Backend.Session, kind: String) = session.data["attempts/$kind"] ?: emptyList<Any>()

    private fun enrolled(backend: Backend, id: String) = synchronized(backend.sessions) {
        backend.sessions.values.firstOrNull { it.data[ENROLLMENT_ID] == id }?.data?.get(FACE) as ByteArray?
    }

    private fun level(request: Backend.Request) = request.query["minimumMatchLevel"]?.single()?.toInt() ?: DEFAULT_LEVEL

    /** The request's liveImage1 (and auditTrailImage when sent) must be JPEGs; gives the live image. */
    private fun liveImage(request: Backend.Request): BufferedImage {
        val body = request.json()
        (body["auditTrailImage"] as List<*>?)?.let { decode(bytes(it)) }
        return decode(bytes(body["liveImage1"] as List<*>? ?: throw IllegalArgumentException("liveImage1 missing")))
    }

    /** Gson sends a byte array as a list of numbers. */
    private fun bytes(values: List<*>) = ByteArray(values.size) { (values[it] as Number).toByte() }

    private fun decode(jpeg: ByteArray): BufferedImage {
        require(jpeg.size > 3 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte()) { "not a JPEG" }
        return ImageIO.read(ByteArrayInputStream(jpeg)) ?: throw IllegalArgumentException("not a JPEG")
    }

    /** 10 for the same picture, down by one for every 2 grey levels of mean difference of the thumbnails. */
    private fun matchLevel(a: BufferedImage, b: BufferedImage): Int {
        val ta = thumbnail(a)
        val tb = thumbnail(b)
        val difference = ta.indices.sumOf { abs(ta[it] - tb[it]) }.toDouble() / ta.size
        return (10 - (difference / 2).roundToInt()).coerceAtLeast(0)
    }

    private fun thumbnail(image: BufferedImage): IntArray {
        val grey = BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY)
        grey.createGraphics().apply { drawImage(image, 0, 0, 16, 16, null); dispose() }
        return IntArray(256) { grey.raster.getSample(it % 16, it / 16, 0) }
    }

    /** Mean channel spread per pixel; 0 for a grey image. */
    private fun colourfulness(image: BufferedImage): Double {
        var sum = 0L
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            val r = rgb shr 16 and 0xff
            val g = rgb shr 8 and 0xff
            val b = rgb and 0xff
            sum += maxOf(r, g, b) - minOf(r, g, b)
        }
        return sum.toDouble() / (image.width * image.height)
    }
}
