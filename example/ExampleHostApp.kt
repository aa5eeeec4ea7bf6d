// Example host app: does a host app's part and no more, under Robolectric (Android's host here).
// It points the SDK at the stand-in backend, initialises it with a tracer that prints, builds a
// session of two documents, starts EnrollmentActivity for a result and prints each step the SDK asks
// for, answering each as its screen would, to the nonce the backend holds.
// Run: mvn -q test -Dtest=ExampleHostApp -Dsurefire.failIfNoSpecifiedTests=false
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcelable
import app.identity.SdkSessionParams
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.EnrollmentActivity
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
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
        shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        TalbevoSDK.init(host.application, object : Tracer {
            override fun trace(trace: Trace) = println("trace: $trace")
        })
        println("SDK ${TalbevoSDK.getSDKVersion()} initialised")

        Backend.shared.createSession("example-token", "example-nonce", "example-session", "example-user")
        val documents = arrayListOf(
            DocumentBuilder(host).setDocumentType(DocumentType.GENERIC_ID).build(),
            DocumentBuilder(host).setDocumentType(DocumentType.PASSPORT).enableReading().build()
        )
        val session = SdkSessionParams(documents, "example-token", "example-nonce", true,
            FacialRecognitionConfigurationBuilder().build(), BackgroundCheckConfigurationBuilder().build(),
            null, "example-session", "example-user", false)
        host.startActivityForResult(Intent(host, EnrollmentActivity::class.java).putExtra("data", session as Parcelable), 1)
        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()

        // Each step the SDK asks for is printed and answered here as its screen would answer it.
        while (!enrollment.isFinishing) {
            val next = shadowOf(enrollment).nextStartedActivityForResult?.intent
            if (next == null) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
                continue
            }
            println("the SDK asks for: ${next.action}")
            next.extras!!.keySet().sorted().forEach { println("  extra $it = ${next.extras!!.get(it)}") }
            val scanned = hashMapOf<String, Any>("documentNumber" to "L898902C3", "documentCode" to "P", "issuer" to "UTO")
            shadowOf(enrollment).receiveResult(next, Activity.RESULT_OK, Intent().putExtra("data", scanned))
        }
        println("the SDK returns: result ${shadowOf(enrollment).resultCode}, nonce ${shadowOf(enrollment).resultIntent.getStringExtra("data")}")
        ShadowLooper.idleMainLooper()
        Thread.sleep(500)
    }
}
