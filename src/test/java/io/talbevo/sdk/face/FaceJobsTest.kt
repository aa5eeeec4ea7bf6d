/*
 * Drives the face capture screen under Robolectric against the shared stub backend, from the
 * session activity that launches it to the result that activity returns to the host. Each test
 * starts an entry activity (enrollment, stand-alone face session or account recovery), takes the
 * face intent it started, runs FacialRecognitionActivity on a copy of that intent, and hands the
 * result back with receiveResult. setUp must run first: it resets the backend, grants the camera,
 * registers fake outputs for the PE_FD, PE_QD and PE_SD models, and waits for the SDK's detector.
 * Camera frames are drawn by face(), and the fake models find skin, dark and red pixels in them.
 */
package io.talbevo.sdk.face

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraFrames
import app.identity.ErrorStatus
import app.identity.FaceCaptureParams
import app.identity.FaceMatchParams
import app.identity.R
import app.identity.FaceExecutorHelper
import app.identity.SdkSessionParams
import io.talbevo.sdk.core.AccountRecoveryActivity
import io.talbevo.sdk.core.CLOCK_TURN
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.FaceSessionActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.waitUntil
import io.talbevo.sdk.face.tech5.FacialRecognitionActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.FloatBuffer
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.tensorflow.lite.Interpreter
import stubs.backend.Backend
import stubs.backend.FaceRoutes

@RunWith(RobolectricTestRunner::class)
class FaceJobsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared

    @Before
    fun setUp() {
        // The app is pointed at the stub before the SDK is initialised, and the reset clears
        // sessions and recorded requests left by any earlier test.
        Backend.pointAppAt(context)
        backend.reset()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Models are registered before TalbevoSDK.init, so the SDK's setup finds them under their
        // names.
        registerFaceModels()
        TalbevoSDK.init(context)
        // Reading eyesMouthDetector throws until the SDK has set it up off the main thread, so
        // runCatching turns each failed read into a retry while the clock moves one turn.
        waitUntil(CLOCK_TURN) { runCatching { FaceExecutorHelper.eyesMouthDetector }.isSuccess }
        // Every test starts with a 240-pixel face with open eyes in front of the camera; tests
        // that need another picture replace it.
        CameraFrames.show(frame("face"))
    }

    @Test
    fun faceStepOfEnrollmentValidatesTheCaptureAndTheSessionEnds() {
        backend.createSession("token-e", "nonce-e", "session-e", "user-e")
        // enrollFace and the match level 3 show up later as the validate request's query
        // parameters enrollFace=true and scanMinimumMatchLevel=3.
        val spec = FacialRecognitionConfigurationBuilder().enrollFace().setScanMinimumMatchLevel(3).build()
        val params = SdkSessionParams(arrayListOf(), "token-e", "nonce-e", true, spec, null, null, "session-e", "user-e", false)
        val session = Robolectric.buildActivity(EnrollmentActivity::class.java, Intent().putExtra("data", params as Parcelable)).setup().get()
        // The enrollment opens the face screen itself; taking its next started activity for result
        // gives the intent and removes it from the shadow's list.
        val faceIntent = shadowOf(session).nextStartedActivityForResult.intent
        assertEquals("app.identity.io.talbevo.sdk.face", faceIntent.action)

        val (code, data) = runFaceScreen(faceIntent)
        assertEquals(Activity.RESULT_OK, code)
        val validate = backend.requests("api/v3/face/t/validate").single()
        assertEquals(listOf("true"), validate.query["enrollFace"])
        assertEquals(listOf("3"), validate.query["scanMinimumMatchLevel"])
        // A successful validate leaves an enrollment id in the backend's session data, which
        // accountRecoveryVerifiesAgainstTheEnrolment reads back.
        assertTrue(backend.session("token-e").data[FaceRoutes.ENROLLMENT_ID] is String)

        // The session only finishes once it gets the face screen's result, as Android would
        // deliver it.
        shadowOf(session).receiveResult(faceIntent, code, data)
        waitUntil(CLOCK_TURN) { session.isFinishing }
        assertEquals("nonce-e", shadowOf(session).resultIntent.getStringExtra("data"))
    }

    @Test
    fun faceSessionReturnsTheServersMatch() {
        // The stored face is the same default drawing the camera shows, encoded as JPEG, so the
        // server's match succeeds and returns a matchLevel.
        open("token-s", "nonce-s", "session-s").data[FaceRoutes.FACE] = jpeg(face())
        val spec = FacialRecognitionConfigurationBuilder().setScanMinimumMatchLevel(4).build()
        val (session, faceIntent) = startSession(FaceSessionActivity::class.java, FaceCaptureParams("nonce-s", "session-s", true, spec, false), "token-s")

        val (code, data) = runFaceScreen(faceIntent)
        shadowOf(session).receiveResult(faceIntent, code, data)
        assertEquals(Activity.RESULT_OK, shadowOf(session).resultCode)
        val match = backend.requests("api/v3/face/t/match").single()
        assertEquals(listOf("4"), match.query["minimumMatchLevel"])
        // The nonce from FaceCaptureParams travels as the UQ-Nonce header.
        assertEquals("nonce-s", match.headers["UQ-Nonce"])
        assertTrue(shadowOf(session).resultIntent.getStringExtra("data")!!.contains("\"matchLevel\""))
    }

    @Test
    fun accountRecoveryVerifiesAgainstTheEnrolment() {
        // The face is enrolled through an enrollment's own face step, then verified with a second capture.
        backend.createSession("token-enrolled", "nonce-enrolled", "session-enrolled", "user-enrolled")
        val spec = FacialRecognitionConfigurationBuilder().enrollFace().build()
        val enrolment = SdkSessionParams(arrayListOf(), "token-enrolled", "nonce-enrolled", true, spec, null, null, "session-enrolled", "user-enrolled", false)
        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java, Intent().putExtra("data", enrolment as Parcelable)).setup().get()
        runFaceScreen(shadowOf(enrollment).nextStartedActivityForResult.intent)
        // The enrollment's own result is never delivered; only the id the backend stored for it is
        // needed.
        val enrolmentId = backend.session("token-enrolled").data[FaceRoutes.ENROLLMENT_ID] as String
        open("token-r", "nonce-r", "session-r")
        val params = FaceMatchParams("nonce-r", "session-r", true, FacialRecognitionConfigurationBuilder().build(), enrolmentId, false)
        val (session, faceIntent) = startSession(AccountRecoveryActivity::class.java, params, "token-r")

        val (code, data) = runFaceScreen(faceIntent)
        shadowOf(session).receiveResult(faceIntent, code, data)
        assertEquals(Activity.RESULT_OK, shadowOf(session).resultCode)
        // The enrolment id reaches the server in the verify request's JSON body.
        assertEquals(enrolmentId, backend.requests("api/v3/face/t/verify").single().json()["enrollmentIdentifier"])
        assertTrue(shadowOf(session).resultIntent.getStringExtra("data")!!.contains("\"matchLevel\""))
    }

    @Test
    fun noMatchUpToMaxAttemptsEndsWithTooManyAttemptsAndTheSessionsAttempts() {
        // The stored face has a darker skin than the camera frame, and the test expects every
        // match against it to come back FACE_NO_MATCH.
        open("token-n", "nonce-n", "session-n").data[FaceRoutes.FACE] = jpeg(face(skin = Color(120, 80, 60)))
        val spec = FacialRecognitionConfigurationBuilder().setMaxAttempts(2).build()
        val (session, faceIntent) = startSession(FaceSessionActivity::class.java, FaceCaptureParams("nonce-n", "session-n", true, spec, true), "token-n")

        val (code, data) = runFaceScreen(faceIntent) { activity ->
            // The first FACE_NO_MATCH offers to try again; the second one ends the screen.
            waitUntil(CLOCK_TURN) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnTryAgain) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnTryAgain).performClick()
            activity.findViewById<View>(R.id.btnStart).performClick()
        }
        // Only POSTs are counted: one for each of the two allowed attempts.
        assertEquals(2, backend.requests("api/v3/face/t/match").count { it.method == "POST" })
        shadowOf(session).receiveResult(faceIntent, code, data)
        val status = shadowOf(session).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
        assertEquals(SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS, status.sessionStatusCode)
        // The status data names each failed attempt, so two attempts give two FACE_NO_MATCH
        // entries.
        assertEquals(2, Regex("FACE_NO_MATCH").findAll(status.data!!).count())
    }

    @Test
    fun backAfterAFailedVerifyReturnsTheEnrolmentsAttemptsAsAUserCancel() {
        // The enrolled session now holds a darker face than the camera shows, under the id
        // enrolment-2.
        backend.session("token-enrolled").data.putAll(mapOf(FaceRoutes.FACE to jpeg(face(skin = Color(120, 80, 60))), FaceRoutes.ENROLLMENT_ID to "enrolment-2"))
        open("token-b", "nonce-b", "session-b")
        val params = FaceMatchParams("nonce-b", "session-b", true, FacialRecognitionConfigurationBuilder().build(), "enrolment-2", true)
        val (session, faceIntent) = startSession(AccountRecoveryActivity::class.java, params, "token-b")

        val (code, data) = runFaceScreen(faceIntent) { activity ->
            waitUntil(CLOCK_TURN) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnTryAgain) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnTryAgain).performClick()
            // Back is pressed instead of Start after the retry, so a second verify is never sent;
            // the positive button of the confirmation that follows ends the screen.
            activity.onBackPressedDispatcher.onBackPressed()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertEquals(1, backend.requests("api/v3/face/t/verify/enrolment-2").size)
        shadowOf(session).receiveResult(faceIntent, code, data)
        val status = shadowOf(session).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
        assertEquals(SessionStatusCode.USER_CANCEL, status.sessionStatusCode)
        assertTrue(status.data!!.contains("FACE_NO_MATCH"))
    }

    @Test
    fun eachFailingCheckShowsItsMessageAndNoFaceTimesOut() {
        val spec = FacialRecognitionConfigurationBuilder().build()
        val (_, faceIntent) = startSession(FaceSessionActivity::class.java, FaceCaptureParams("nonce-c", "session-c", true, spec, false), "token-c")
        // The screen is built directly rather than through runFaceScreen, which would wait for it
        // to finish; here it stays open across several frames.
        val face = Robolectric.buildActivity(FacialRecognitionActivity::class.java, Intent(faceIntent)).setup()
        val activity = face.get()
        // Gives the text of a view only while it is VISIBLE, and null otherwise, so a hidden
        // message never matches.
        fun shown(id: Int) = activity.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        waitUntil(CLOCK_TURN) { activity.findViewById<View>(R.id.btnStart).isShown }

        // A 100-pixel face makes a small skin box, which the screen reports as too far.
        CameraFrames.show(frame("far", width = 100))
        activity.findViewById<View>(R.id.btnStart).performClick()
        waitUntil(CLOCK_TURN) { shown(R.id.faceMessageFailure) == activity.getString(R.string.uq_face_facial_recognition_face_too_far) }
        // Eyes drawn as 4-pixel bars come out of PE_SD as flat dark boxes, the closed kinds 3 and
        // 4.
        CameraFrames.show(frame("closed", eyesOpen = false))
        waitUntil(CLOCK_TURN) { shown(R.id.faceMessageFailure) == activity.getString(R.string.uq_face_facial_recognition_no_look) }
        // A width of 0 draws only the grey background, so PE_FD finds no skin pixels and returns
        // an empty output.
        CameraFrames.show(frame("empty", width = 0))
        waitUntil(CLOCK_TURN) { shown(R.id.faceMessageIdle) == activity.getString(R.string.uq_face_facial_recognition_warning_face_detection) }
        // The timeout brings Start back, and a new start times out again.
        waitUntil(CLOCK_TURN) { activity.findViewById<View>(R.id.btnStart).isShown }
        activity.findViewById<View>(R.id.btnStart).performClick()
        waitUntil(CLOCK_TURN) { shown(R.id.faceMessageIdle) == activity.getString(R.string.uq_face_facial_recognition_warning_face_detection) }
        // No check passed, so the screen sent no face request at all.
        assertTrue(backend.requests.none { it.path.startsWith("api/v3/face") })
        // The controller is torn down here because runFaceScreen, which does this itself, was not
        // used.
        face.pause().stop().destroy()
    }

    @Test
    fun entryActivitiesMapTheFaceScreensErrors() {
        // Without the camera permission the face screen ends with its error, which the session maps.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        val spec = FacialRecognitionConfigurationBuilder().build()
        val (session, faceIntent) = startSession(FaceSessionActivity::class.java, FaceCaptureParams("n", "s", true, spec, false), "token-m")
        val face = Robolectric.buildActivity(FacialRecognitionActivity::class.java, Intent(faceIntent)).setup().get()
        // The screen asked for the camera at start; answering that request as denied makes it
        // finish with its error.
        val request = shadowOf(face).lastRequestedPermission
        face.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(session).receiveResult(faceIntent, shadowOf(face).resultCode, shadowOf(face).resultIntent)
        val denied = shadowOf(session).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
        assertEquals(SessionStatusCode.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED, denied.sessionStatusCode)

        // Each error the face screen can return, paired with the session status code the account
        // recovery is expected to map it to.
        val expected = mapOf(
            ErrorStatus.USER_CANCELLED to SessionStatusCode.USER_CANCEL,
            ErrorStatus.INVALID_SESSION to SessionStatusCode.SESSION_EXPIRED,
            ErrorStatus.FACE_RECOGNITION_FAILED to SessionStatusCode.SESSION_INVALIDATED_FACE_RECOGNITION_TOO_MANY_ATTEMPTS,
            ErrorStatus.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE to SessionStatusCode.SESSION_INVALIDATED_CAMERA_NOT_AVAILABLE,
            ErrorStatus.FORBIDDEN to SessionStatusCode.UNEXPECTED_ERROR,
        )
        for ((error, code) in expected) {
            val params = FaceMatchParams("n", "s", true, spec, "e", false)
            // A fresh account recovery per error, so each mapping is checked on an activity that
            // has not yet returned a result.
            val (recovery, intent) = startSession(AccountRecoveryActivity::class.java, params, "token-m")
            shadowOf(recovery).receiveResult(intent, Activity.RESULT_CANCELED, Intent().putExtra("key_error", error))
            val status = shadowOf(recovery).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
            // The error's name is the assertion message, so a failure says which mapping broke.
            assertEquals(error.name, code, status.sessionStatusCode)
        }
    }

    @Test
    fun entryActivitiesLaunchTheFaceScreenInTheAppOnceAcrossARecreation() {
        val spec = FacialRecognitionConfigurationBuilder().build()
        for (params in listOf<Parcelable>(FaceCaptureParams("n", "s", true, spec, false), FaceMatchParams("n", "s", true, spec, "e", false))) {
            val type = if (params is FaceMatchParams) AccountRecoveryActivity::class.java else FaceSessionActivity::class.java
            // Both entry types read their params from "data" and the token from "key_token".
            val session = Robolectric.buildActivity(type, Intent().putExtra("data", params).putExtra("key_token", "token-x")).setup()
            val launched = shadowOf(session.get()).nextStartedActivityForResult
            // The face intent names the app's own package, so only a screen inside the app can
            // receive it.
            assertEquals(context.packageName, launched.intent.`package`)
            // The recreated activity waits for the face screen it launched and launches no other.
            session.recreate()
            assertNull(shadowOf(session.get()).nextStartedActivityForResult)
            // The result is delivered to the recreated instance under the first launch's request
            // code and still ends it with RESULT_OK.
            shadowOf(session.get()).callOnActivityResult(launched.requestCode, Activity.RESULT_OK, Intent())
            assertEquals(Activity.RESULT_OK, shadowOf(session.get()).resultCode)
        }
    }

    /** A session the host's backend opened for a stand-alone face session (no user id). */
    private fun open(token: String, nonce: String, sessionId: String) =
        Backend.Session(nonce, sessionId).also { synchronized(backend.sessions) { backend.sessions[token] = it } }

    /** Starts a stand-alone session activity as a host does; gives it and the face intent it sent. */
    private fun <T : Activity> startSession(type: Class<T>, params: Parcelable, token: String): Pair<T, Intent> {
        val intent = Intent().putExtra("data", params).putExtra("key_token", token)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // The intent the activity started is taken from its shadow and removed from the list of
        // started activities.
        return activity to shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Runs the face screen on the intent as the system would: Start, then [during] until it finishes. */
    private fun runFaceScreen(intent: Intent, during: (FacialRecognitionActivity) -> Unit = {}): Pair<Int, Intent?> {
        // The intent is copied so the screen gets its own instance and the caller's stays
        // unchanged for receiveResult.
        val controller = Robolectric.buildActivity(FacialRecognitionActivity::class.java, Intent(intent)).setup()
        val activity = controller.get()
        // Start shows only once the screen is ready; the safe call covers the time before the view
        // exists.
        waitUntil(CLOCK_TURN) { activity.findViewById<View>(R.id.btnStart)?.isShown == true }
        activity.findViewById<View>(R.id.btnStart).performClick()
        during(activity)
        // Each check moves the clock one turn, so delays, timers and the hold animation can run
        // out while waiting.
        waitUntil(CLOCK_TURN) { activity.isFinishing }
        val result = shadowOf(activity).resultCode to shadowOf(activity).resultIntent
        // The result is read before the controller is destroyed, and destroying it ends the
        // screen's camera and other work before the next test.
        controller.pause().stop().destroy()
        return result
    }

    /**
     * The face screen's model runs are answered from the SDK's input buffers: skin pixels stand
     * for the face and, in the face crop, red pixels for the mouth and dark pixels for the eyes.
     */
    private fun registerFaceModels() {
        // Reads the input as a 224 x 224 picture of three floats per pixel in row order, and gives
        // the box of the pixels that pass test as [x0, y0, x1, y1] with end-exclusive x1 and y1,
        // or null when none pass.
        fun pixels(input: Any?, test: (Float, Float, Float) -> Boolean): IntArray? {
            val buffer = input as FloatBuffer
            // The bounds start inverted, so the first passing pixel sets all four; x1 still at -1
            // afterwards means no pixel passed.
            var (x0, y0, x1, y1) = intArrayOf(224, 224, -1, -1)
            for (i in 0 until 224 * 224) {
                if (!test(buffer.get(i * 3), buffer.get(i * 3 + 1), buffer.get(i * 3 + 2))) continue
                x0 = minOf(x0, i % 224); x1 = maxOf(x1, i % 224); y0 = minOf(y0, i / 224); y1 = maxOf(y1, i / 224)
            }
            // Example: passing pixels in columns 56 to 167 and rows 28 to 167 give [56, 28, 168,
            // 168].
            return if (x1 < 0) null else intArrayOf(x0, y0, x1 + 1, y1 + 1)
        }
        // PE_FD: one cell, the box of the skin-coloured pixels.
        Interpreter.register("PE_FD", intArrayOf(1, 1, 1, 5)) { input ->
            val box = pixels(input) { r, g, b -> r > 0.7f && g > 0.5f && r - b > 0.15f } ?: return@register floatArrayOf()
            // Output is a score of 1, then box centre and size as fractions of 224: for [56, 28,
            // 168, 168] the centre is 224 / 448 = 0.5 and 196 / 448 = 0.4375, the size 112 / 224 =
            // 0.5 by 140 / 224 = 0.625.
            floatArrayOf(1f, (box[0] + box[2]) / 448f, (box[1] + box[3]) / 448f, (box[2] - box[0]) / 224f, (box[3] - box[1]) / 224f)
        }
        // PE_QD is registered with shape [1, 8] and the value 1f, with no function of its input.
        Interpreter.register("PE_QD", intArrayOf(1, 8), 1f)
        // PE_SD on the face crop: cells mouth, right eye (image left), left eye; an eye is closed when its dark box is flat.
        Interpreter.register("PE_SD", intArrayOf(1, 1, 3, 10)) { input ->
            val dark = { r: Float, g: Float, b: Float -> r < 0.3f && g < 0.3f && b < 0.3f }
            // Each part pairs the box found with the kind it reports: the mouth is always 0, the
            // image-left eye 1 or 3 when closed, the image-right eye 2 or 4 when closed.
            val parts = listOf(
                pixels(input) { r, g, b -> r > 0.45f && g < 0.35f && b < 0.35f } to { _: IntArray -> 0 },
                pixels(FloatBuffer.wrap(half(input as FloatBuffer, left = true)), dark) to { box: IntArray -> if (flat(box)) 3 else 1 },
                pixels(FloatBuffer.wrap(half(input, left = false)), dark) to { box: IntArray -> if (flat(box)) 4 else 2 },
            )
            // Each column gives ten floats: 1, the centre x times 3 minus the column, centre y,
            // width, height, then five one-hot kind flags; a part with no box gives ten zeros.
            // Example: a mouth box [84, 150, 140, 165] in column 0 gives x 224 / 448 * 3 = 1.5, y
            // 315 / 448 ≈ 0.70, and a 1 at flag 0.
            parts.flatMapIndexed { col, (box, kind) ->
                if (box == null) List(10) { 0f } else listOf(1f, (box[0] + box[2]) / 448f * 3 - col, (box[1] + box[3]) / 448f,
                    (box[2] - box[0]) / 224f, (box[3] - box[1]) / 224f) + List(5) { if (it == kind(box)) 1f else 0f }
            }.toFloatArray()
        }
    }

    /** The upper half of one side of the crop, the rest blanked white. */
    private fun half(input: FloatBuffer, left: Boolean) = FloatArray(224 * 224 * 3) { i ->
        val x = i / 3 % 224
        // From float index i, i / 3 is the pixel, its row is pixel / 224 and its column pixel %
        // 224; rows 0 to 111 on the chosen side are kept, and white elsewhere never passes the
        // dark test.
        if (i / 3 / 224 < 112 && (x < 112) == left) input.get(i) else 1f
    }

    /**
     * An eye is flat when its height is under 0.35 times its width: a 48 x 4 box gives 4 < 16.8
     * and counts as closed, while a round 34 x 34 eye does not.
     */
    private fun flat(box: IntArray) = (box[3] - box[1]) < (box[2] - box[0]) * 0.35

    /** A 480x640 camera picture: grey background, a face of [width] pixels with eyes and mouth (none when 0). */
    private fun face(width: Int = 240, eyesOpen: Boolean = true, skin: Color = Color(225, 180, 150)): BufferedImage {
        // Example with the default width 240: the face oval is 240 x 300 around (240, 320), the
        // eyes sit at x 180 and 300 around y 283, each a circle of 34 or a 48 x 4 bar, and the
        // mouth is an 80 x 24 oval from y 380.
        val image = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(150, 150, 150); fillRect(0, 0, 480, 640)
            // At width 0 only the grey background is drawn, which is how the no-face frame is
            // made.
            if (width > 0) {
                val height = width * 5 / 4
                color = skin; fillOval(240 - width / 2, 320 - height / 2, width, height)
                color = Color(40, 40, 40)
                for (x in listOf(240 - width / 4, 240 + width / 4)) {
                    if (eyesOpen) fillOval(x - width / 14, 320 - height / 8 - width / 14, width / 7, width / 7)
                    else fillRect(x - width / 10, 320 - height / 8, width / 5, 4)
                }
                color = Color(170, 50, 50); fillOval(240 - width / 6, 320 + height / 5, width / 3, width / 10)
            }
            // The graphics context is released before the image is returned.
            dispose()
        }
        return image
    }

    /**
     * Each frame goes to a new temporary PNG file deleted when the JVM exits; name only labels the
     * file.
     */
    private fun frame(name: String, width: Int = 240, eyesOpen: Boolean = true): File =
        File.createTempFile("face-$name", ".png").apply { deleteOnExit(); ImageIO.write(face(width, eyesOpen), "png", this) }

    /**
     * JPEG bytes are the form in which a face is stored in the backend's session data under
     * FaceRoutes.FACE.
     */
    private fun jpeg(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
}
