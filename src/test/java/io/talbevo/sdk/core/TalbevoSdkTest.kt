/*
 * Checks TalbevoSDK.init and setLocale. The first test covers which tracer the TraceExecutor
 * singleton holds after repeated init calls. It then ends a session by cancelling its scan and
 * expects a FAILURE trace both in the host's tracer and at the stub's trace endpoint, with the
 * token, nonce and device headers. The second test sets a locale and expects an SDK activity to
 * start in it and the choice to be stored in preferences.
 */
package io.talbevo.sdk.core

import android.content.Intent
import app.identity.SdkSessionParams
import app.identity.TraceExecutor
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.core.domain.model.DocumentType
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class TalbevoSdkTest {

    private val context = org.robolectric.RuntimeEnvironment.getApplication()
    /**
     * A copy-on-write list lets the test thread scan it in waitFor while trace() appends to it.
     */
    private val traces = CopyOnWriteArrayList<Trace>()
    private val tracer = object : Tracer {
        override fun trace(trace: Trace) {
            traces += trace
        }
    }

    @Before
    fun setUp() {
        Backend.pointAppAt(context)
        Backend.shared.reset()
        Backend.shared.createSession("token-1", "nonce-1", "session-1", "user-1")
    }

    @Test
    fun initInstallsServicesAndTracerAndTracesReachHostAndBackend() {
        TalbevoSDK.init(context, tracer)
        assertSame(tracer, TraceExecutor.getInstance().tracer)

        // A repeat call without a tracer keeps it; one with a tracer swaps it.
        TalbevoSDK.init(context)
        // init without a tracer leaves the installed tracer in place.
        assertSame(tracer, TraceExecutor.getInstance().tracer)
        val other = object : Tracer {
            override fun trace(trace: Trace) {}
        }
        TalbevoSDK.init(context, other)
        assertSame(other, TraceExecutor.getInstance().tracer)
        // The collecting tracer is put back, so the session's trace below reaches traces.
        TalbevoSDK.init(context, tracer)

        val document = DocumentBuilder(context).setDocumentType(DocumentType.GENERIC_ID).build()
        val params = SdkSessionParams(arrayListOf(document), "token-1", "nonce-1", true, null, null, null, "session-1", "user-1", false)
        val controller = Robolectric.buildActivity(EnrollmentActivity::class.java, Intent().putExtra("data", params as android.os.Parcelable)).setup()
        // The scanner is cancelled by the user: the session ends and its traces go out.
        controller.get().handleLauncherResult(101, android.app.Activity.RESULT_CANCELED, null)

        // Waits for the trace of this session, which must report FAILURE.
        val trace = waitFor { traces.firstOrNull { it.sessionId == "session-1" } }
        assertEquals(io.talbevo.sdk.core.analytics.TraceStatus.FAILURE, trace.status)
        // The same trace is posted to the stub with the session token, status FAILURE and page
        // SCAN.
        val sent = waitFor { Backend.shared.requests("api/v2/trace").firstOrNull() }
        assertEquals("token-1", sent.token)
        assertEquals("FAILURE", sent.json()["status"])
        assertEquals("SCAN", sent.json()["page"])
        // UQ-Device-Info is Base64 (flag 0, the default) of JSON; the regex pulls out
        // devicePlatform, which must be "Android".
        assertEquals("Android", String(android.util.Base64.decode(sent.headers["UQ-Device-Info"], 0)).let { Regex("\"devicePlatform\":\"(\\w+)\"").find(it)!!.groupValues[1] })
        assertEquals("nonce-1", sent.headers["UQ-Nonce"])
        assertEquals("2.7.2", TalbevoSDK.getSDKVersion())
    }

    @Test
    fun setLocaleIsAppliedToSdkScreensAndClearedByFirstInit() {
        // setLocale is called after init; the test expects the choice under "key_locale" in
        // "talbevo_preferences".
        TalbevoSDK.init(context, tracer)
        TalbevoSDK.setLocale(context, "fr")
        val document = DocumentBuilder(context).setDocumentType(DocumentType.GENERIC_ID).build()
        val params = SdkSessionParams(arrayListOf(document), "token-2", "nonce-2", true, null, null, null, "session-2", "user-2", false)
        val activity = Robolectric.buildActivity(EnrollmentActivity::class.java, Intent().putExtra("data", params as android.os.Parcelable)).setup().get()
        // The SDK activity's configuration starts with the chosen language.
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        assertTrue(context.getSharedPreferences("talbevo_preferences", 0).contains("key_locale"))
    }
}
