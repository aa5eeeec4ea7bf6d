/*
 * Drives the background check screen under Robolectric against the in-process stub backend and
 * checks how consent, decline, back and server errors end the activity. setUp must run first: it
 * points the app at the stub, resets it, creates a session for "token", initialises the SDK and
 * seeds the preferences store. start() then hands the spec and token to the activity as extras and
 * brings it up. Outcomes that depend on a server answer are polled with waitFor, while dialog
 * clicks are settled by idling the main looper. Results are read from the activity's shadow.
 */
package io.talbevo.sdk.background.check

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.Button
import app.identity.ErrorStatus
import app.identity.R
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class BackgroundCheckActivityTest {

    /**
     * One stub shared by all tests; setUp resets it so requests and queued failures from one test
     * cannot reach the next.
     */
    private val backend = Backend.shared

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // The stub is pointed at and reset before TalbevoSDK.init and before any activity starts,
        // so every request in a test goes to a fresh stub.
        Backend.pointAppAt(context)
        backend.reset()
        // Only "token" has a session, so a test that passes another token, such as "unknown",
        // talks to a server that does not know it.
        backend.createSession("token", "nonce", "session", "user")
        TalbevoSDK.init(context)
        // What the enrollment session stores for its steps' calls.
        mapOf("key_session_id" to "session", "key_nonce" to "nonce", "KEY_USER_ID" to "user")
            .forEach { (key, value) -> TalbevoSDK.appContainer.preferencesStore.putString(key, value) }
    }

    /**
     * The cast picks the Parcelable overload of putExtra; setup() brings the activity up to
     * resumed, so its views can be clicked at once.
     */
    private fun start(spec: BackgroundCheckSpecification, token: String = "token") =
        Robolectric.buildActivity(BackgroundCheckActivity::class.java, Intent()
            .putExtra("key_background_check", spec as Parcelable).putExtra("key_token", token)).setup().get()

    /**
     * Clicks the positive button of the most recent dialog, then runs the main looper so the
     * activity has set its result before the caller asserts.
     */
    private fun confirmDialog() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun consentSubmitsTheCheckAndEndsOk() {
        val activity = start(BackgroundCheckConfigurationBuilder().enableMonitoring().build())
        activity.findViewById<Button>(R.id.btnConsent).performClick()
        // takeIf turns false into null, so the wait goes on until the activity is finishing.
        waitFor { activity.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // single() fails on zero requests or on more than one, so exactly one submission is made,
        // carrying enableMonitoring=true.
        assertEquals(listOf("true"), backend.requests("api/v2/bc/rdc").single().query["enableMonitoring"])
    }

    @Test
    fun declineAndBackAskFirstAndDisabledConsentLeavesContinue() {
        // With the default configuration, decline and back both ask first; only after the dialog
        // is confirmed do they end, with RESULT_FIRST_USER and RESULT_CANCELED respectively.
        val declined = start(BackgroundCheckConfigurationBuilder().build())
        declined.findViewById<Button>(R.id.btnDecline).performClick()
        confirmDialog()
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(declined).resultCode)

        val left = start(BackgroundCheckConfigurationBuilder().build())
        left.findViewById<View>(R.id.btnBack).performClick()
        confirmDialog()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).resultCode)

        // With consent disabled, decline is hidden and the consent button is relabelled
        // "Continue".
        val noConsent = start(BackgroundCheckConfigurationBuilder().disableConsent().build())
        assertEquals(View.GONE, noConsent.findViewById<Button>(R.id.btnDecline).visibility)
        assertEquals("Continue", noConsent.findViewById<Button>(R.id.btnConsent).text.toString())
    }

    @Test
    fun sessionEndingErrorFinishesWithItsStatusAndOthersKeepTheScreen() {
        // The server does not know this token, so the activity ends and puts
        // ErrorStatus.INVALID_SESSION under "key_error".
        val unknown = start(BackgroundCheckConfigurationBuilder().build(), token = "unknown")
        unknown.findViewById<Button>(R.id.btnConsent).performClick()
        val result = waitFor { shadowOf(unknown).resultIntent }
        assertEquals(ErrorStatus.INVALID_SESSION, result.getSerializableExtra("key_error"))

        // A busy server (answering twice, as the client retries once) only shows its message.
        backend.failNext("api/v2/bc/rdc", Backend.Response.error(503, "UNAVAILABLE"), Backend.Response.error(503, "UNAVAILABLE"))
        val busy = start(BackgroundCheckConfigurationBuilder().build())
        busy.findViewById<Button>(R.id.btnConsent).performClick()
        assertEquals(busy.getString(R.string.uq_error_service_unavailable), waitFor { ShadowToast.getTextOfLatestToast() })
        // Unlike the invalid session, the busy server leaves the screen open.
        assertEquals(false, busy.isFinishing)

        // So does one whose answers have no body, then a proxy's page instead of the error JSON.
        ShadowToast.reset()
        // The toast reset just above means the wait below can only be satisfied by a toast raised
        // by this attempt, not by the earlier busy case.
        backend.failNext("api/v2/bc/rdc", Backend.Response(503), Backend.Response(503, "<html>Service Unavailable</html>"))
        val proxied = start(BackgroundCheckConfigurationBuilder().build())
        proxied.findViewById<Button>(R.id.btnConsent).performClick()
        // The expected text is taken from busy only because both activities resolve the same
        // string resource; the toast comes from proxied.
        assertEquals(busy.getString(R.string.uq_error_service_unavailable), waitFor { ShadowToast.getTextOfLatestToast() })
    }
}
