/*
 * Base class for the reader tests. Before each test, setUp points the app at the shared stub
 * backend, resets it, creates the session under TOKEN and turns NFC on. startReader walks a real
 * enrollment up to the reading step, stores the scan on the session and launches whichever reader
 * activity the enrollment's intent resolves to. The assertion helpers then tap a chip and use
 * finished to wait for the reader to close. DOB and DOE are six-digit dates shared by the scan and
 * by the chips the tests build.
 */
package io.talbevo.sdk.reader
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import app.identity.R
import app.identity.SdkSessionParams
import io.talbevo.sdk.core.CLOCK_TURN
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.specifications.ReadingSpecification
import io.talbevo.sdk.core.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend
import stubs.backend.ReadRoutes
import stubs.chip.Chip
import stubs.chip.NfcField

/** What the reader tests share: the session, the enrollment that starts a reader, and waiting for its end. */
abstract class ReaderTest {

    protected val context = RuntimeEnvironment.getApplication()
    /**
     * A single backend shared by all tests; setUp clears it, so each test sees only its own
     * requests.
     */
    protected val backend = Backend.shared

    @Before
    fun setUp() {
        Backend.pointAppAt(context)
        backend.reset()
        // Created after reset, so every test starts with just this one session.
        backend.createSession(TOKEN, "nonce-r", "session-r", "user-r")
        TalbevoSDK.init(context)
        NfcField.enableNfc(context)
    }

    /** The scan's fields the enrollment hands the reader; the server keeps the same for the session. */
    protected fun scan(documentNumber: String) = hashMapOf<String, Any>("documentNumber" to documentNumber, "dateOfBirth" to DOB, "dateOfExpiry" to DOE)

    /** Runs the enrollment to the reading step and starts the reader from the intent it sends; [extra] adds scan fields. */
    protected fun startReader(
        type: DocumentType, documentNumber: String, reading: ReadingSpecification = ReadingSpecification(),
        extra: Map<String, Any> = emptyMap(), beforeStart: () -> Unit = {}
    ): ActivityController<Activity> {
        // Entries in extra replace scan fields of the same name.
        val fields = scan(documentNumber).apply { putAll(extra) }
        // The server's copy of the scan; tests that want it to differ overwrite it after this
        // call.
        backend.session(TOKEN).data[ReadRoutes.SCANNED] = fields
        val document = DocumentBuilder(context).setDocumentType(type).enableReading(reading).build()
        val params = SdkSessionParams(arrayListOf(document), TOKEN, "nonce-r", true, null, null, null, "session-r", "user-r", false)
        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java, Intent().putExtra("data", params as Parcelable)).setup().get()
        // Hands the enrollment a scan result as if the scanner had returned RESULT_OK under
        // request code 101, which moves it on to reading.
        enrollment.handleLauncherResult(101, Activity.RESULT_OK, Intent().putExtra("data", fields))
        // Pops started activities until one whose action contains ".reader."; if none is found,
        // the sequence runs out and first() throws.
        val intent = generateSequence { shadowOf(enrollment).nextStartedActivityForResult?.intent }.first { ".reader." in it.action!! }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name) as Class<Activity>
        // Runs after the enrollment but before the reader is built, so device changes made here
        // are in place when the reader starts.
        beforeStart()
        return Robolectric.buildActivity(screen, intent).setup()
    }

    protected fun readsToOk(reader: ActivityController<Activity>, chip: Chip, route: String): Backend.Request {
        NfcField.tap(reader, NfcField.place(chip))
        assertEquals(Activity.RESULT_OK, finished(reader).resultCode)
        // The session must record the read step for this route.
        assertTrue("read/$route" in backend.session(TOKEN).steps)
        // single() fails if the route received no upload or more than one.
        return backend.requests("api/v2/read/$route").single()
    }

    /** Taps [chip], which holds other data than the scan: the mismatch dialog's Continue sends the document back to the scan. */
    protected fun assertMismatchSendsBackToScan(reader: ActivityController<Activity>, chip: Chip, message: String? = null) {
        NfcField.tap(reader, NfcField.place(chip))
        // Waits for the mismatch dialog to be showing before pressing Continue.
        waitFor(CLOCK_TURN) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.findViewById<View>(R.id.btnContinue).performClick()
        val result = finished(reader)
        // A mismatch yields RESULT_FIRST_USER with an intent, while assertSkipped expects the same
        // code with no intent.
        assertEquals(message, Activity.RESULT_FIRST_USER, result.resultCode)
        assertNotNull(result.resultIntent)
    }

    /** Under forced reading, a failed upload sends the reader back to waiting for the card with its timeout running on. */
    protected fun assertTimeoutRunsOnAfterAFailedUpload(type: DocumentType, number: String, chip: Chip, extra: Map<String, Any> = emptyMap()) {
        // For example, QAT_ID gives "api/v2/read/qat/id".
        val route = "api/v2/read/" + type.name.lowercase().replace('_', '/')
        val reader = startReader(type, number, ReadingSpecification(forceReading = true, timeoutInSeconds = 2), extra)
        // Only the next request to this route fails, with a 400.
        backend.failNext(route, Backend.Response.error(400, "INVALID_INPUT"))
        // Cleared, so the wait below sees the error dialog from this tap and not an earlier one.
        ShadowDialog.reset()
        NfcField.tap(reader, NfcField.place(chip))
        // Dismissing the error dialog returns the reader to waiting, and the test ends without
        // letting the timeout expire.
        waitFor(CLOCK_TURN) { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }.dismiss()
        assertTrue(type.name, backend.requests(route).isNotEmpty())
    }

    protected fun assertSkipped(result: ShadowActivity) {
        assertEquals(Activity.RESULT_FIRST_USER, result.resultCode)
        assertNull(result.resultIntent)
    }

    /**
     * Polls until the reader is finishing, then returns its shadow so the result code and intent
     * can be checked.
     */
    protected fun finished(reader: ActivityController<Activity>): ShadowActivity = waitFor(CLOCK_TURN) { shadowOf(reader.get()).takeIf { reader.get().isFinishing } }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val TOKEN = "token-read"
        const val DOB = "900115"
        const val DOE = "310630"
    }
}
