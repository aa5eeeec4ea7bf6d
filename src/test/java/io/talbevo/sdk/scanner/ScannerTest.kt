package io.talbevo.sdk.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.camera.core.CameraFrames
import androidx.fragment.app.Fragment
import app.identity.DocumentSide
import app.identity.IdClassifierLabel
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.scanner.view.CameraFragment
import io.talbevo.sdk.scanner.view.ScannerActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.FloatBuffer
import java.time.Duration
import java.util.Random
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.tensorflow.lite.Interpreter
import stubs.backend.Backend
import stubs.backend.ScanRoutes.registerDocument

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared
    private val token = "token-scan"
    @get:Rule
    val temp = TemporaryFolder()

    @Before
    fun setUp() {
        Backend.pointAppAt(context)
        backend.reset()
        TalbevoSDK.init(context)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        Models.install()
    }

    @After
    fun tearDown() {
        CameraFrames.show()
        Interpreter.clearRegistrations()
    }

    @Test
    fun cameraScanOfTwoSidedIdReturnsTheFieldsOfBothSides() {
        backend.session(token).registerDocument(
            DocumentType.UAE_ID,
            front = mapOf("documentNumber" to "784-1990-1234567-1", "fullName" to "Mariam Saeed", "dateOfBirth" to "900115",
                "dateOfExpiry" to "320101", "faceImage" to "photo"),
            back = mapOf("issuer" to "ARE", "documentCode" to "ID", "chipAvailable" to true)
        )
        val scanner = start(DocumentBuilder(context).setDocumentType(DocumentType.UAE_ID).build())

        CameraFrames.show(frame(IdClassifierLabel.UAE_ID_FRONT))
        waitUntil(scanner) { camera(it)?.documentSide == DocumentSide.BACK }
        CameraFrames.show(frame(IdClassifierLabel.UAE_ID_BACK))
        waitUntil(scanner) { it.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).resultCode)
        @Suppress("UNCHECKED_CAST")
        val data = shadowOf(scanner.get()).resultIntent.getSerializableExtra("data") as Map<String, Any?>
        assertEquals(mapOf("documentNumber" to "784-1990-1234567-1", "fullName" to "Mariam Saeed", "dateOfBirth" to "900115",
            "dateOfExpiry" to "320101", "issuer" to "ARE", "documentCode" to "ID", "chipAvailable" to true), data)
        val request = backend.requests("api/v2/scan").single()
        assertEquals(listOf("false"), request.query["disableExpiryValidation"])
        assertEquals("UAE_ID", String(request.parts["documentType"]!!))
    }

    private fun start(document: Document, skipHelp: Boolean = true): ActivityController<ScannerActivity> {
        val intent = Intent("${context.packageName}.io.talbevo.sdk.scanner")
            .putExtra("key_document", document as android.os.Parcelable)
            .putExtra("key_token", token)
            .putExtra("key_skip_help", skipHelp)
        // The action resolves to the scanner, as the host's enrollment launches it.
        val resolved = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(ScannerActivity::class.java.name, resolved)
        return Robolectric.buildActivity(ScannerActivity::class.java, intent).setup()
    }

    private fun camera(activity: ScannerActivity): CameraFragment? =
        activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<CameraFragment>().firstOrNull { it.isResumed }

    private fun waitUntil(controller: ActivityController<ScannerActivity>, condition: (ScannerActivity) -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition(controller.get())) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** A camera frame: the card of this label (its colour, printed lines, a portrait on the front) on a green table. */
    private fun frame(label: IdClassifierLabel, brightness: Float = 1f): File {
        val file = temp.newFile()
        val image = BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Models.TABLE
        g.fillRect(0, 0, 480, 360)
        g.color = Models.CARDS.getValue(label)
        g.fillRect(80, 80, 320, 200)
        val random = Random(label.ordinal.toLong())
        g.color = Color.DARK_GRAY
        repeat(14) { g.fillRect(200 + random.nextInt(20), 96 + it * 12, 60 + random.nextInt(120), 4) }
        if (label.config == DocumentSide.FRONT) {
            g.color = Models.PORTRAIT
            g.fillRect(100, 110, 80, 110)
        }
        g.dispose()
        ImageIO.write(image, "png", file)
        return file
    }
}

/** The runs' stand-in models: what each scanning model answers, worked out from its input. */
internal object Models {
    val TABLE = Color(30, 110, 40)
    val PORTRAIT = Color(224, 172, 140)

    /** The cards the runs show, each of its own colour. */
    val CARDS = mapOf(
        IdClassifierLabel.UAE_ID_FRONT to Color(170, 200, 235),
        IdClassifierLabel.UAE_ID_BACK to Color(240, 200, 140),
        IdClassifierLabel.PASSPORT_FRONT to Color(200, 160, 215)
    )

    fun install() {
        // Card segmentation: the pixels that are not the table.
        Interpreter.register("ID_CS", intArrayOf(1, 256, 256, 1)) { input ->
            val rgb = floats(input)
            FloatArray(rgb.size / 3) { i -> if (distance(rgb, i, TABLE) > 0.25f) 1f else 0f }
        }
        // Face on the card: a confident face when a portrait covers more than 2 % of the card.
        Interpreter.register("ID_FD", intArrayOf(1, 7, 7, 6)) { input ->
            val rgb = floats(input)
            val share = (0 until rgb.size / 3).count { distance(rgb, it, PORTRAIT) < 0.1f } / (rgb.size / 3f)
            floatArrayOf(1f, 0f, 0f, 0f, 0f, if (share > 0.02f) 0.95f else 0.1f)
        }
        // Document classifier: the label whose card colour is nearest to the card's commonest colour.
        Interpreter.register("ID_CLS", intArrayOf(1, 81)) { input ->
            val rgb = floats(input)
            val commonest = (0 until rgb.size / 3).groupingBy { p -> (0..2).map { (rgb[p * 3 + it] * 15).toInt() } }
                .eachCount().maxByOrNull { it.value }!!.key.map { (it + 0.5f) / 15 }.toFloatArray()
            val label = CARDS.keys.minByOrNull { distance(commonest, 0, CARDS.getValue(it)) }!!
            FloatArray(81) { if (it == label.index) 0.99f else 0f }
        }
    }

    private fun floats(input: Any): FloatArray = (input as FloatBuffer).duplicate().let { b ->
        b.rewind()
        FloatArray(b.remaining()).also { b.get(it) }
    }

    private fun distance(rgb: FloatArray, pixel: Int, colour: Color): Float =
        Math.abs(rgb[pixel * 3] - colour.red / 255f) + Math.abs(rgb[pixel * 3 + 1] - colour.green / 255f) +
            Math.abs(rgb[pixel * 3 + 2] - colour.blue / 255f)
}
