// Example host app: does a host app's part and no more, under Robolectric (Android's host here).
// It points the SDK at the stand-in backend, initialises it with a tracer that prints, builds a
// document, starts EnrollmentActivity for a result and prints what the SDK asks for next.
// Run: mvn -q test -Dtest=ExampleHostApp -Dsurefire.failIfNoSpecifiedTests=false
import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import app.identity.SdkSessionParams
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.SessionStatus
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.core.domain.model.DocumentType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {

    @Test
    fun run() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Backend.pointAppAt(host.application)
        TalbevoSDK.init(host.application, object : Tracer {
            override fun trace(trace: Trace) = println("trace: $trace")
        })
        println("SDK ${TalbevoSDK.getSDKVersion()} initialised")

        val document = DocumentBuilder(host).setDocumentType(DocumentType.PASSPORT).enableReading().build()
        val session = SdkSessionParams(arrayListOf(document), "example-token", "example-nonce", true,
            null, null, null, "example-session", "example-user", false)
        host.startActivityForResult(Intent(host, EnrollmentActivity::class.java).putExtra("data", session as Parcelable), 1)

        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val next = shadowOf(enrollment).nextStartedActivityForResult.intent
        println("the SDK asks for: ${next.action}")
        next.extras!!.keySet().sorted().forEach { println("  extra $it = ${next.extras!!.get(it)}") }

        // The user backs out of the scanner: the SDK ends the session and returns its status.
        shadowOf(enrollment).receiveResult(next, Activity.RESULT_CANCELED, null)
        val status = shadowOf(enrollment).resultIntent.getSerializableExtra("key_session_status") as SessionStatus
        println("the SDK returns: result ${shadowOf(enrollment).resultCode}, ${status.sessionStatusCode} at ${status.sessionTask}: ${status.sessionStatusCode.message}")
        ShadowLooper.idleMainLooper()
        Thread.sleep(500)
    }
}
