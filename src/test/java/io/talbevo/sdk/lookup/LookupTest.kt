/*
 * Drives the document lookup screens under Robolectric against the shared stub backend, starting
 * each from an EnrollmentActivity opened with isLookup. The inner Session class creates the
 * backend session, starts the host, resolves and starts the lookup screen it asked for, and
 * records that screen's controller in started so tearDown destroys it after the test. Tests fill
 * the form through its field views and dialogs, type the one-time code taken from the backend's
 * sent messages, and move the main looper's clock to expire codes. returnToHost hands the lookup's
 * result to the host, whose own result is then checked.
 */
package io.talbevo.sdk.lookup

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.identity.ErrorStatus
import app.identity.PinView
import app.identity.R
import app.identity.SdkSessionParams
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.SessionStatusCode
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.specifications.LookupSpecification
import io.talbevo.sdk.core.waitUntil
import io.talbevo.sdk.lookup.view.LookupFormFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend
import stubs.backend.LookupRoutes

@RunWith(RobolectricTestRunner::class)
class LookupTest {

    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared
    /**
     * The identity number used for every India lookup; the form shows it in groups of four, as
     * startIndiaId checks.
     */
    private val aadhaar = "234567890123"

    /** A host's lookup session of one document, and the lookup screen it asked for. */
    private inner class Session(val type: DocumentType, val token: String) {
        /**
         * Properties initialise in order, so the backend session exists under this token, nonce
         * and session id before the host starts and calls the backend.
         */
        val params = SdkSessionParams(
            arrayListOf(DocumentBuilder(context).setDocumentType(type).build()), token, "nonce-$token", true,
            null, null, LookupSpecification(listOf(type)), "session-$token", "user-1", false
        ).also { backend.createSession(token, "nonce-$token", "session-$token", "user-1") }
        val host: EnrollmentActivity = Robolectric.buildActivity(
            EnrollmentActivity::class.java, Intent().putExtra("data", params as Parcelable).putExtra("isLookup", true)
        ).setup().get()
        /**
         * The lookup screen's class is not named here, so the package manager resolves the intent
         * the host sent to find the activity to build.
         */
        val request = shadowOf(host).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(
            Class.forName(context.packageManager.resolveActivity(request, 0)!!.activityInfo.name) as Class<Activity>, Intent(request)
        ).setup().also { started += it }
        val lookup = controller.get() as FragmentActivity

        /**
         * A getter, so each read finds the form fragment currently inside the container's child
         * fragment manager.
         */
        val form get() = lookup.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager.fragments.first() as LookupFormFragment

        fun fill(vararg values: Pair<String, String>) = values.forEach { (name, text) -> layout(name).editText!!.setText(text) }
        /**
         * Finds a field by its name; an unknown name throws rather than returning null.
         */
        fun layout(name: String) = form.fieldViews.first { it.field.name == name }.inputLayout
        fun click(id: Int) = lookup.findViewById<View>(id).performClick()

        /** Waits for the lookup to end and hands its result to the session, as Android does. */
        fun returnToHost() {
            // The default step is zero, so this wait never moves the clock and no code can expire
            // while it runs.
            waitUntil { lookup.isFinishing }
            shadowOf(host).receiveResult(request, shadowOf(lookup).resultCode, shadowOf(lookup).resultIntent)
        }
    }

    /**
     * Every lookup screen a Session built, kept for tearDown.
     */
    private val started = ArrayList<ActivityController<Activity>>()

    /** Ends the screens as Android does once they finish (their progress dialogs go with them). */
    @After
    fun tearDown() = started.forEach { it.pause().stop().destroy() }

    @Before
    fun setUp() {
        Backend.pointAppAt(context)
        backend.reset()
        TalbevoSDK.init(context)
    }

    @Test
    fun formLookupReturnsOkAndTheSessionEndsWithItsNonce() {
        val session = Session(DocumentType.KEN_ID, "token-ken")
        // The backend answers this token's KEN_ID lookup with this record, and the form's values
        // are expected to match it.
        LookupRoutes.register(backend, "token-ken", DocumentType.KEN_ID, mapOf(
            "identityNumber" to "12345678", "firstName" to "Wanjiru", "lastName" to "Kamau", "gender" to "F", "dateOfBirth" to "1990-05-17"
        ))
        session.fill("identityNumber" to "12345678", "firstName" to "Wanjiru", "lastName" to "Kamau")
        session.layout("gender").editText!!.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        session.layout("dateOfBirth").editText!!.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(1990, 4, 17)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("17/05/1990", session.layout("dateOfBirth").editText!!.text.toString())
        session.click(R.id.btnSubmit)

        session.returnToHost()
        val sent = backend.requests("api/v2/id/lookup/ken/id").single()
        assertEquals(mapOf("identityNumber" to "12345678", "firstName" to "Wanjiru", "lastName" to "Kamau", "gender" to "F", "dateOfBirth" to "1990-05-17"), sent.json())
        assertEquals("session-token-ken", sent.headers["UQ-Session-ID"])
        waitUntil { session.host.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(session.host).resultCode)
        assertEquals("nonce-token-ken", shadowOf(session.host).resultIntent.getStringExtra("data"))
        // A further lookup request carries the document type as a query parameter.
        assertEquals(listOf("KEN_ID"), backend.requests("api/v2/id/lookup").single().query["documentType"])
    }

    @Test
    fun indiaIdLookupGoesThroughTheOneTimeCode() {
        val session = startIndiaId("token-ind")
        // The code the backend sent by message for this token is typed into the pin view.
        session.lookup.findViewById<PinView>(R.id.pinView).setText(LookupRoutes.sms(backend, "token-ind").single())
        session.click(R.id.btnSubmit)

        session.returnToHost()
        assertEquals(Activity.RESULT_OK, shadowOf(session.lookup).resultCode)
        val otp = backend.requests("api/v2/id/lookup/ind/id/otp").single().json()
        assertEquals(mapOf("documentNumber" to aadhaar), otp)
        val validate = backend.requests("api/v2/id/lookup/ind/id").single().json()
        // Validation sends the number, the code and the requestId the OTP request produced.
        assertEquals(setOf("documentNumber", "requestId", "otp"), validate.keys)
        waitUntil { session.host.isFinishing }
        assertEquals("nonce-token-ind", shadowOf(session.host).resultIntent.getStringExtra("data"))
    }

    @Test
    fun formChecksFieldsAndStaysOnServerErrors() {
        val session = Session(DocumentType.NGA_BVN, "token-bvn")
        LookupRoutes.register(backend, "token-bvn", DocumentType.NGA_BVN, mapOf("bvn" to "22222222221", "lastName" to "Okafor"))
        session.click(R.id.btnSubmit)
        // Submitting the empty form shows one error per field, in field order, and sends nothing.
        assertEquals(listOf("Enter the 11-digit BVN", "Enter the last name"), session.form.fieldViews.map { it.inputLayout.error })
        session.fill("bvn" to "12345", "lastName" to "Okafor")
        session.click(R.id.btnSubmit)
        // Only the short BVN is refused; the last name now passes.
        assertEquals(listOf("Enter the 11-digit BVN", null), session.form.fieldViews.map { it.inputLayout.error })
        assertEquals(0, backend.requests("api/v2/id/lookup/nga/bvn").size)

        // The 11-character value with a letter reaches the server, whose refusal shows as an alert
        // while the screen stays open.
        session.fill("bvn" to "1234567890A")
        assertEquals("The details entered are not valid", submitAndReadAlert(session))
        session.fill("bvn" to "22222222222")
        assertEquals("No record was found for the details entered", submitAndReadAlert(session))
        assertFalse(session.lookup.isFinishing)

        // A last name differing only in case from the record still ends the lookup with RESULT_OK.
        session.fill("bvn" to "22222222221", "lastName" to "okafor")
        session.click(R.id.btnSubmit)
        waitUntil { session.lookup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(session.lookup).resultCode)
    }

    @Test
    fun wrongCodeIsRefusedAndAnExpiredCodeIsResent() {
        val session = startIndiaId("token-otp")
        val first = LookupRoutes.sms(backend, "token-otp").single()
        // The first digit is raised by one modulo 10, so the code stays the same length but is
        // wrong: 482913 becomes 582913 and 9 becomes 0.
        session.lookup.findViewById<PinView>(R.id.pinView).setText("${(first[0] - '0' + 1) % 10}${first.substring(1)}")
        assertEquals("The code entered is not valid", submitAndReadAlert(session))

        expireCode()
        assertEquals(View.VISIBLE, session.lookup.findViewById<View>(R.id.resendView).visibility)
        assertEquals("The code has expired", session.lookup.findViewById<TextView>(R.id.expiredText).text.toString())
        session.click(R.id.btnResend)
        // The resend is complete once a second code is sent and the resend view hides again.
        waitUntil { LookupRoutes.sms(backend, "token-otp").size == 2 && session.lookup.findViewById<View>(R.id.resendView).visibility == View.GONE }

        session.lookup.findViewById<PinView>(R.id.pinView).setText(LookupRoutes.sms(backend, "token-otp").last())
        session.click(R.id.btnSubmit)
        waitUntil { session.lookup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(session.lookup).resultCode)
        // One validate request per submitted code; destructuring needs at least two, and the
        // resend gives the second one a new requestId.
        val (wrong, right) = backend.requests("api/v2/id/lookup/ind/id").map { it.json()["requestId"] }
        assertNotEquals(wrong, right)
    }

    @Test
    fun secondExpiryEndsTheSession() {
        val session = startIndiaId("token-expiry")
        expireCode()
        session.click(R.id.btnResend)
        waitUntil { LookupRoutes.sms(backend, "token-expiry").size == 2 }
        // A second expiry ends the lookup instead of offering another resend.
        expireCode()

        session.returnToHost()
        assertEquals(ErrorStatus.SESSION_INVALIDATED_OTP_TOO_MANY_ATTEMPTS, shadowOf(session.lookup).resultIntent.getSerializableExtra("key_error"))
        waitUntil { session.host.isFinishing }
        val status = shadowOf(session.host).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
        assertEquals(SessionStatusCode.SESSION_INVALIDATED_OTP_TOO_MANY_ATTEMPTS, status.sessionStatusCode)
    }

    @Test
    fun backAsksFirstAndSessionErrorsEndTheLookup() {
        val session = Session(DocumentType.ZAF_ID, "token-back")
        session.click(R.id.btnBack)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(session.lookup.isFinishing)
        session.lookup.onBackPressed()
        press(DialogInterface.BUTTON_POSITIVE)
        session.returnToHost()
        // Leaving by back sets no result intent; the host still maps the cancel to USER_CANCEL.
        assertNull(shadowOf(session.lookup).resultIntent)
        val status = shadowOf(session.host).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
        assertEquals(SessionStatusCode.USER_CANCEL, status.sessionStatusCode)

        val expired = Session(DocumentType.ZAF_ID, "token-expired")
        // The session is marked expired after the screen opened, so only the submit sees it.
        backend.session("token-expired").expired = true
        expired.fill("identityNumber" to "8001015009087")
        expired.click(R.id.btnSubmit)
        waitUntil { expired.lookup.isFinishing }
        assertEquals(ErrorStatus.INVALID_SESSION, shadowOf(expired.lookup).resultIntent.getSerializableExtra("key_error"))
    }

    private fun startIndiaId(token: String): Session {
        val session = Session(DocumentType.IND_ID, token)
        LookupRoutes.register(backend, token, DocumentType.IND_ID, mapOf("documentNumber" to aadhaar, "fullName" to "Asha Rao"))
        session.fill("documentNumber" to aadhaar)
        assertEquals("2345 6789 0123", session.layout("documentNumber").editText!!.text.toString())
        session.click(R.id.btnSubmit)
        // The pin view appears only once the OTP request has been answered.
        waitUntil { session.lookup.findViewById<View>(R.id.pinView) != null }
        return session
    }

    private fun submitAndReadAlert(session: Session): String {
        // The alert that shows, not the latest dialog made: the progress dialog may be made after the alert and dismissed.
        val before = ShadowDialog.getShownDialogs().size
        session.click(R.id.btnSubmit)
        var alert: Dialog? = null
        waitUntil { alert = ShadowDialog.getShownDialogs().drop(before).lastOrNull { it.isShowing && it.findViewById<View>(R.id.description) != null }; alert != null }
        return alert!!.findViewById<TextView>(R.id.description).text.toString().also {
            // The alert is dismissed through Continue after its text is read, so the next submit
            // starts with no alert showing.
            alert!!.findViewById<Button>(R.id.btnContinue).performClick()
        }
    }

    /** Presses a button of the dialog on top; the dialog handles it on the main looper. */
    private fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Moves the main looper's clock by 601 seconds, running every timer due in that span; the
     * tests expect that to expire the current code.
     */
    private fun expireCode() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601))
}
