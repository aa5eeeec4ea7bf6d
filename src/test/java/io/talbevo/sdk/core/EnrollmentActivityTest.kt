/*
 * Runs EnrollmentActivity, which launches each step of a session as a child activity for result;
 * the tests play every child by answering the launched intents. setUp resets the stub, creates a
 * session whose nonce is "nonce-42", reports NFC present and initialises the SDK. params()
 * assembles SdkSessionParams with optional face, background check and lookup parts, and start()
 * passes them with the lookup flag. next() takes the latest intent started for result, and
 * answer() returns a result for it, so each test alternates the two in the order the session
 * launches its steps. Outcomes are read from the activity's result code and extras and from the
 * stub's record of the session's steps.
 */
package io.talbevo.sdk.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcelable
import android.widget.TextView
import app.identity.R
import app.identity.ErrorStatus
import app.identity.SdkSessionParams
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.specifications.LookupSpecification
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class EnrollmentActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared

    @Before
    fun setUp() {
        Backend.pointAppAt(context)
        backend.reset()
        backend.createSession("token", "nonce-42", "session", "user")
        // NFC is reported present so that documents built with enableReading pass the builder's
        // device check.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        TalbevoSDK.init(context)
    }

    private fun start(params: SdkSessionParams, lookup: Boolean = false): ActivityController<EnrollmentActivity> =
        Robolectric.buildActivity(EnrollmentActivity::class.java,
            Intent().putExtra("data", params as Parcelable).putExtra("isLookup", lookup)).setup()

    /**
     * skipView null means no background check. true or false both build one with monitoring, and
     * skipView() is applied only for true.
     */
    private fun params(documents: List<Document>, face: Boolean = false, skipView: Boolean? = null,
                       lookupSpec: LookupSpecification? = null, verbose: Boolean = false) =
        SdkSessionParams(ArrayList(documents), "token", "nonce-42", false,
            if (face) FacialRecognitionConfigurationBuilder().build() else null,
            skipView?.let { BackgroundCheckConfigurationBuilder().apply { if (it) skipView() }.enableMonitoring().build() },
            lookupSpec, "session", "user", verbose)

    /**
     * The shadow hands out each started intent once, so successive calls return successive
     * launches.
     */
    private fun ActivityController<EnrollmentActivity>.next(): Intent = shadowOf(get()).nextStartedActivityForResult.intent

    /**
     * The shadow matches the request intent to its request code and delivers code and data to the
     * activity.
     */
    private fun ActivityController<EnrollmentActivity>.answer(request: Intent, code: Int, data: Intent?) =
        shadowOf(get()).receiveResult(request, code, data)

    @Test
    fun sessionRunsEachStepAndEndsWithTheNonce() {
        val id = DocumentBuilder(context).setDocumentType(DocumentType.GENERIC_ID).build()
        val passport = DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).enableReading().build()
        val session = start(params(listOf(id, passport), face = true, skipView = false))

        // The first launch is the scanner for the first document, carrying the token and the
        // secure-window flag set to true.
        val scan1 = session.next()
        assertEquals("app.identity.io.talbevo.sdk.scanner", scan1.action)
        assertEquals(DocumentType.GENERIC_ID, scan1.getParcelableExtra<Document>("key_document")!!.documentType)
        assertEquals("token", scan1.getStringExtra("key_token"))
        assertTrue(scan1.getBooleanExtra("key_secure_window_enabled", false))
        // A scan answers with a "data" HashMap of the fields it read.
        session.answer(scan1, Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>("documentNumber" to "1")))

        val scan2 = session.next()
        // The passport scan answers documentCode "P", and reading is enabled. The next launch is
        // the passport reader, which receives that same scan data.
        session.answer(scan2, Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>("documentCode" to "P", "issuer" to "NLD")))
        val read = session.next()
        assertEquals("app.identity.io.talbevo.sdk.reader.passport", read.action)
        assertEquals("P", (read.getSerializableExtra("data") as HashMap<*, *>)["documentCode"])

        // A chip that does not match the scan sends the document back to the scanner, without help.
        session.answer(read, Activity.RESULT_FIRST_USER, Intent())
        // The document is sent to the scanner again, marked to skip its help.
        val rescan = session.next()
        assertEquals("app.identity.io.talbevo.sdk.scanner", rescan.action)
        assertTrue(rescan.getBooleanExtra("key_skip_help", false))
        session.answer(rescan, Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>("documentCode" to "P")))
        // The step launched after the rescan is answered OK with no data, and the session moves
        // on.
        session.answer(session.next(), Activity.RESULT_OK, null)

        // Face recognition is launched only because params was built with face = true, and its
        // spec travels in the intent.
        val face = session.next()
        assertEquals("app.identity.io.talbevo.sdk.face", face.action)
        assertNotNull(face.getParcelableExtra("key_facial_recognition"))
        session.answer(face, Activity.RESULT_OK, Intent())

        // skipView = false, so the background check is shown as its own screen.
        val check = session.next()
        assertEquals("app.identity.io.talbevo.sdk.background.check", check.action)
        session.answer(check, Activity.RESULT_OK, null)

        // Once the last step answers, the session finishes with RESULT_OK and returns the
        // session's nonce as "data".
        waitFor { shadowOf(session.get()).resultIntent }
        assertEquals(Activity.RESULT_OK, shadowOf(session.get()).resultCode)
        assertEquals("nonce-42", shadowOf(session.get()).resultIntent.getStringExtra("data"))
        // The stub records only an "info" step for this session.
        assertEquals(listOf("info"), backend.session("token").steps)
        // Each step's intent, with the token, goes to this app only.
        assertTrue(listOf(scan1, read, face, check).all { it.`package` == context.packageName })
    }

    @Test
    fun progressDialogShowsOnceWithItsLatestMessageAndDismisses() {
        // The session waits on its scan, with no dialog of its own.
        val id = DocumentBuilder(context).setDocumentType(DocumentType.GENERIC_ID).build()
        // With a single GENERIC_ID document, the activity's fragment manager is used to show
        // dialogs directly.
        val fragments = start(params(listOf(id))).get().supportFragmentManager
        // Lists the message of each CustomProgressDialog currently added, so one entry means
        // exactly one dialog.
        fun shown() = waitFor { fragments }.fragments.filterIsInstance<CustomProgressDialog>()
            .map { it.requireView().findViewById<TextView>(R.id.tvMessage).text.toString() }
        CustomProgressDialog.showProgress(fragments, "first")
        assertEquals(listOf("first"), shown())
        // A second showProgress replaces the message on the dialog already shown instead of adding
        // another one.
        CustomProgressDialog.showProgress(fragments, "second")
        assertEquals(listOf("second"), shown())
        // dismissCurrent is called with no manager, and it leaves no dialog behind.
        CustomProgressDialog.dismissCurrent()
        assertEquals(emptyList<String>(), shown())
        // Shown again after a dismissal, with the new message, and dismissed again.
        CustomProgressDialog.showProgress(fragments, "third")
        assertEquals(listOf("third"), shown())
        CustomProgressDialog.dismissCurrent()
        assertEquals(emptyList<String>(), shown())
    }

    @Test
    fun lookupSessionSendsLookupIntentAndReportsLookupsAndSkippedCheck() {
        val nin = DocumentBuilder(context).setDocumentType(DocumentType.NGA_NIN).build()
        // With lookup = true, the first launch is the lookup screen rather than the scanner.
        val session = start(params(listOf(nin), skipView = true, lookupSpec = LookupSpecification(listOf(DocumentType.NGA_NIN, DocumentType.KEN_ID))), lookup = true)

        val lookup = session.next()
        assertEquals("app.identity.io.talbevo.sdk.lookup", lookup.action)
        session.answer(lookup, Activity.RESULT_OK, null)

        waitFor { shadowOf(session.get()).resultIntent }
        assertEquals("nonce-42", shadowOf(session.get()).resultIntent.getStringExtra("data"))
        // Only the lookup is answered, yet the stub records the background check submission first,
        // because skipView = true sends it without a screen. Then come the lookup with both
        // document types, then "info".
        assertEquals(listOf("bc/rdc", "lookup[NGA_NIN,KEN_ID]", "info"), backend.session("token").steps)
        // enableMonitoring in params() ends up as the monitoring value stored for the session.
        assertEquals(true, backend.session("token").data["monitoring"])
        // The lookup request carries the session id from params in its UQ-Session-ID header.
        assertEquals("session", backend.requests("api/v2/id/lookup").single().headers["UQ-Session-ID"])
    }

    @Test
    fun childErrorsEndTheSessionWithTheirStatus() {
        val passport = DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).enableReading().build()
        // Each error a child returns and the session status code it must produce; FORBIDDEN has no
        // code of its own and becomes UNEXPECTED_ERROR.
        val cases = mapOf(
            ErrorStatus.CHIP_VALIDATION_FAILED to SessionStatusCode.SESSION_INVALIDATED_CHIP_VALIDATION_FAILED,
            ErrorStatus.INVALID_SESSION to SessionStatusCode.SESSION_EXPIRED,
            ErrorStatus.READING_INVALID_DOCUMENT to SessionStatusCode.SESSION_INVALIDATED_READING_INVALID_DOCUMENT,
            ErrorStatus.FORBIDDEN to SessionStatusCode.UNEXPECTED_ERROR
        )
        for ((error, code) in cases) {
            backend.reset()
            // Each case gets a fresh session whose steps already include "read", which is what the
            // verbose status data below must contain.
            backend.createSession("token", "nonce-42", "session", "user").steps += "read"
            val session = start(params(listOf(passport), verbose = true))
            session.answer(session.next(), Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>("documentCode" to "P")))
            // The scan succeeds; then the reader cancels and puts the case's error under
            // "key_error".
            session.answer(session.next(), Activity.RESULT_CANCELED, Intent().putExtra("key_error", error))

            val status = waitFor { shadowOf(session.get()).resultIntent }.getSerializableExtra("key_session_status") as SessionStatus
            assertEquals(Activity.RESULT_CANCELED, shadowOf(session.get()).resultCode)
            assertEquals(code, status.sessionStatusCode)
            // The task is READING because the failure came from the reader, not the scan.
            assertEquals(SessionTask.READING, status.sessionTask)
            // Verbose sessions that fail past the scan carry the server's record of the session.
            assertTrue(status.data!!.contains("\"read\""))
        }

        // A chip flagged unavailable under forceReading ends the session.
        val forced = DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT)
            .enableReading(ReadingConfigurationBuilder().forceReading(true).build()).build()
        val session = start(params(listOf(forced), verbose = true))
        // Only the scan is answered. A scan that reports chipAvailable false under forceReading
        // ends the session as READING_NOT_SUPPORTED, without a reader step.
        session.answer(session.next(), Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>("chipAvailable" to false)))
        val status = waitFor { shadowOf(session.get()).resultIntent }.getSerializableExtra("key_session_status") as SessionStatus
        assertEquals(SessionStatusCode.SESSION_INVALIDATED_READING_NOT_SUPPORTED, status.sessionStatusCode)
    }

    @Test
    fun recreatedSessionKeepsItsPlace() {
        val id = DocumentBuilder(context).setDocumentType(DocumentType.GENERIC_ID).build()
        val passport = DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).build()
        val session = start(params(listOf(id, passport)))
        // The first scan's request code is kept so that its result can be delivered to the
        // activity rebuilt by recreate().
        val requestCode = shadowOf(session.get()).nextStartedActivityForResult.requestCode
        session.recreate()
        shadowOf(session.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().putExtra("data", hashMapOf<String, Any>()))
        val scan2 = session.next()
        // The next launch is the second document, PASSPORT, so the recreated activity still knows
        // which document it was on.
        assertEquals(DocumentType.PASSPORT, scan2.getParcelableExtra<Document>("key_document")!!.documentType)
    }
}
