/*
 * Runs the document scanner activity under Robolectric: frame draws the camera frames, Models
 * answers the scanning models, and the Documents content provider serves PDFs to the picker. setUp
 * waits for the model load to settle, grants the camera permission, installs the model answers and
 * registers the provider. tearDown clears the frames, camera bindings and model registrations.
 * Tests launch the scanner with the intent action the enrollment uses, work its help, camera and
 * upload fragments, and check the result intent and the api/v2/scan requests the shared backend
 * recorded. Models classifies a frame by card colour, finds the card as the pixels unlike the
 * table, and reports a face when enough portrait-coloured pixels show.
 */
package io.talbevo.sdk.scanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraFrames
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.Fragment
import app.identity.DocumentSide
import app.identity.IdClassifierLabel
import app.identity.R
import app.identity.ScannerExecutorHelper
import io.talbevo.sdk.core.CLOCK_TURN
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.waitFor
import io.talbevo.sdk.core.waitUntil
import io.talbevo.sdk.scanner.view.CameraFragment
import io.talbevo.sdk.scanner.view.ScannerActivity
import io.talbevo.sdk.scanner.view.ScannerHelpFragment
import io.talbevo.sdk.scanner.view.OutputFragment
import io.talbevo.sdk.scanner.view.UploadFragment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.FloatBuffer
import java.util.Random
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.tensorflow.lite.Interpreter
import stubs.backend.Backend
import stubs.backend.ScanRoutes.registerDocument

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend.shared
    private val token = "token-scan"
    /**
     * faceImage is part of what the server returns but is expected to be missing from the
     * scanner's result.
     */
    private val uaeFront = mapOf("documentNumber" to "784-1990-1234567-1", "fullName" to "Mariam Saeed",
        "dateOfBirth" to "900115", "dateOfExpiry" to "320101", "faceImage" to "photo")
    private val uaeBack = mapOf("issuer" to "ARE", "documentCode" to "ID", "chipAvailable" to true)

    @Before
    fun setUp() {
        Backend.pointAppAt(context)
        backend.reset()
        TalbevoSDK.init(context)
        // The models load once per run; the load's own DONE call (posted to the main thread) goes out before a
        // scanner listens, as in an app started a while ago, so no scanner hears DONE twice.
        waitUntil(CLOCK_TURN) { ScannerExecutorHelper.status != ScannerExecutorHelper.ScannerStatus.LOADING }
        // The pause gives the loading thread time to post; idling the main looper then delivers
        // what it posted.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        Models.install()
        // Registers the provider under AUTHORITY, so the content URIs that pick returns resolve to
        // it.
        Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
    }

    @After
    fun tearDown() {
        CameraFrames.show()
        ProcessCameraProvider.getInstance(context).get().unbindAll()
        Interpreter.clearRegistrations()
    }

    @Test
    fun cameraScanOfTwoSidedIdWithBackReviewReturnsTheFieldsOfBothSides() {
        // The server answers a UAE ID scan with these front and back fields.
        backend.session(token).registerDocument(DocumentType.UAE_ID, uaeFront, uaeBack)
        val scanner = start(DocumentBuilder(context).setDocumentType(DocumentType.UAE_ID)
            .enableScanReview(frontSide = false, backSide = true).build())

        CameraFrames.show(frame(IdClassifierLabel.UAE_ID_FRONT))
        // Once the front is taken, the camera moves on to the back side.
        waitUntil(CLOCK_TURN) { fragment<CameraFragment>(scanner)?.documentSide == DocumentSide.BACK }
        CameraFrames.show(frame(IdClassifierLabel.UAE_ID_BACK))
        // The review appears only after the back side, as the builder asked.
        waitUntil(CLOCK_TURN) { fragment<CameraFragment>(scanner)?.binding?.reviewLayout?.visibility == View.VISIBLE }
        fragment<CameraFragment>(scanner)!!.binding!!.btnAccept.performClick()
        waitUntil(CLOCK_TURN) { scanner.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // The result is the front fields without faceImage, merged with the back fields.
        assertEquals(uaeFront - "faceImage" + uaeBack, shadowOf(scanner).resultIntent.getSerializableExtra("data"))
        val request = backend.requests("api/v2/scan").single()
        // Expiry validation was not disabled, so the query carries "false".
        assertEquals(mapOf("disableExpiryValidation" to listOf("false")), request.query)
        assertEquals("UAE_ID", String(request.parts["documentType"]!!))
        // Both sides go up as images that decode.
        assertTrue(listOf("frontImage", "backImage").all { ImageIO.read(request.parts[it]!!.inputStream()) != null })
    }

    @Test
    fun uploadOfPdfReturnsTheFieldsReadFromIt() {
        backend.session(token).registerDocument(DocumentType.UAE_ID, uaeFront, uaeBack)
        val scanner = start(DocumentBuilder(context).setDocumentType(DocumentType.UAE_ID).enableUpload().build())
        val pdf = pdf("id.pdf", 2000)

        pick(scanner, pdf)
        assertEquals("id.pdf", fragment<UploadFragment>(scanner)!!.requireView().findViewById<TextView>(R.id.selectFileSelectedText).text)
        fragment<UploadFragment>(scanner)!!.requireView().findViewById<View>(R.id.btnScan).performClick()
        waitUntil(CLOCK_TURN) { scanner.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals(uaeFront - "faceImage" + uaeBack, shadowOf(scanner).resultIntent.getSerializableExtra("data"))
        val request = backend.requests("api/v2/scan").single()
        // The picked PDF goes up unchanged as frontImage, and no back image is sent.
        assertTrue(pdf.readBytes().contentEquals(request.parts["frontImage"]))
        assertNull(request.parts["backImage"])
    }

    @Test
    fun aRotationDuringTheRequestKeepsItsImagesAndWaitsForIt() {
        backend.session(token).registerDocument(DocumentType.PASSPORT,
            mapOf("documentNumber" to "P1234567", "dateOfBirth" to "850301", "dateOfExpiry" to "320301"))
        // Through the help page, which a recreated scanner leaves to the restored screen.
        val controller = launch(DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).build(), skipHelp = false)
        fragment<ScannerHelpFragment>(controller.get())!!.requireView().findViewById<View>(R.id.btnScan).performClick()
        CameraFrames.show(frame(IdClassifierLabel.PASSPORT_FRONT))
        // Waits for the output screen and keeps the path of the front image the request uses.
        val image = File(waitFor(CLOCK_TURN) { fragment<OutputFragment>(controller.get()) }.getScanState().scan.frontImage!!)

        // The activity is recreated while the request may still be running.
        controller.recreate()
        assertTrue(image.exists())
        waitUntil(CLOCK_TURN) { controller.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        // The recreated scanner waits for the request already in flight and does not send a second
        // one.
        assertEquals(1, backend.requests("api/v2/scan").size)
    }

    @Test
    fun expiredPassportIsRefusedBackOnTheCameraThenAcceptedWithExpiryValidationDisabled() {
        backend.session(token).registerDocument(DocumentType.PASSPORT,
            mapOf("documentNumber" to "P1234567", "dateOfBirth" to "850301", "dateOfExpiry" to "200301"))

        val refused = start(DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).build())
        CameraFrames.show(frame(IdClassifierLabel.PASSPORT_FRONT))
        // The refusal leaves the camera showing, with no front image kept and the error in its
        // arguments.
        waitUntil(CLOCK_TURN) { fragment<CameraFragment>(refused)?.let { it.scan.frontImage == null && it.arguments?.get("error") != null } == true }
        assertEquals(context.getString(R.string.uq_error_scan_document_expired), message(ShadowAlertDialog.getLatestAlertDialog()))
        assertFalse(refused.isFinishing)

        // No new frame is shown before this scanner's wait.
        val accepted = start(DocumentBuilder(context).setDocumentType(DocumentType.PASSPORT).disableExpiryValidation().build())
        waitUntil(CLOCK_TURN) { accepted.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).resultCode)
        assertEquals("P1234567", (shadowOf(accepted).resultIntent.getSerializableExtra("data") as Map<*, *>)["documentNumber"])
        // The first request kept expiry validation on; the second turned it off.
        assertEquals(listOf("false", "true"), backend.requests("api/v2/scan").map { it.query["disableExpiryValidation"]!!.single() })
    }

    @Test
    fun framesFailingACheckShowTheirMessageAndBackGoesToHelpThenCancels() {
        val scanner = start(DocumentBuilder(context).setDocumentType(DocumentType.UAE_ID).build(), skipHelp = false)
        val help = fragment<ScannerHelpFragment>(scanner)!!
        assertEquals(context.getString(R.string.uq_scan_help_page_title, context.getString(R.string.uq_uae_id_description)),
            help.requireView().findViewById<TextView>(R.id.title).text)
        help.requireView().findViewById<View>(R.id.btnScan).performClick()
        waitUntil(CLOCK_TURN) { fragment<CameraFragment>(scanner) != null }

        // Every channel is scaled to a quarter, so the table (30, 110, 40) becomes (7, 27, 10).
        CameraFrames.show(frame(IdClassifierLabel.UAE_ID_FRONT, brightness = 0.25f))
        waitUntil(CLOCK_TURN) { message(ShadowAlertDialog.getLatestAlertDialog()) == context.getString(R.string.uq_scan_dark_image_detected) }
        // Another document (a passport) while the UAE ID is asked for.
        CameraFrames.show(frame(IdClassifierLabel.PASSPORT_FRONT))
        // The message names the side and the document that was asked for.
        val wrongDocument = context.getString(R.string.uq_scan_wrong_document).format(
            context.getString(R.string.uq_document_front), context.getString(R.string.uq_uae_id_description))
        waitUntil(CLOCK_TURN) { message(ShadowAlertDialog.getLatestAlertDialog()) == wrongDocument }
        // Neither rejected frame is kept as the front image.
        assertNull(fragment<CameraFragment>(scanner)!!.scan.frontImage)

        // Back leaves the camera for the help page; a second back asks whether to quit.
        scanner.onBackPressed()
        waitUntil(CLOCK_TURN) { fragment<ScannerHelpFragment>(scanner) != null }
        scanner.onBackPressed()
        val quit = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(context.getString(R.string.uq_error_quit_message), message(quit))
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the confirmation, so the finish has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        // No frame passed, so nothing was sent.
        assertTrue(backend.requests("api/v2/scan").isEmpty())
    }

    @Test
    fun refusedCameraPermissionEndsWithKeyError() {
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        val scanner = start(DocumentBuilder(context).setDocumentType(DocumentType.UAE_ID).disableHelpPage().build())
        // Waits for the scanner to ask for the camera permission.
        waitUntil(CLOCK_TURN) { shadowOf(scanner).lastRequestedPermission != null }
        val request = shadowOf(scanner).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Delivers the refusal as the system would.
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        assertEquals(app.identity.ErrorStatus.SESSION_INVALIDATED_CAMERA_PERMISSION_NOT_GRANTED,
            shadowOf(scanner).resultIntent.getSerializableExtra("key_error"))
    }

    @Test
    fun uploadRefusesFilesOver5MbAndShowsTheRejectionTheServerSends() {
        backend.session(token).registerDocument(DocumentType.UAE_ID, uaeFront, uaeBack)
        val scanner = start(DocumentBuilder(context).setDocumentType(DocumentType.UAE_ID).enableUpload().enableAgeVerification(40).build())

        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over the limit.
        pick(scanner, pdf("big.pdf", 5 * 1024 * 1024 + 1))
        assertEquals(context.getString(R.string.uq_scan_upload_max_file_size), ShadowToast.getTextOfLatestToast())
        fragment<UploadFragment>(scanner)!!.requireView().findViewById<View>(R.id.btnScan).performClick()
        // The oversized file was not kept, so scanning asks for a file.
        assertEquals(context.getString(R.string.uq_scan_upload_no_file_selected), ShadowToast.getTextOfLatestToast())

        pick(scanner, pdf("id.pdf", 2000))
        fragment<UploadFragment>(scanner)!!.requireView().findViewById<View>(R.id.btnScan).performClick()
        // The holder, born in 1990, is under 40: the upload screen comes back with the server's reason.
        waitUntil(CLOCK_TURN) { fragment<UploadFragment>(scanner)?.arguments?.get("error") != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.uq_scan_error_age_verification, 40), dialog.findViewById<TextView>(R.id.description).text)
        assertFalse(scanner.isFinishing)
        // The age limit goes out in the query as the string "40".
        assertEquals(listOf("40"), backend.requests("api/v2/scan").single().query["enableAgeVerification"])
    }

    /**
     * start returns the activity; launch returns the controller, which is needed for recreate.
     */
    private fun start(document: Document, skipHelp: Boolean = true): ScannerActivity = launch(document, skipHelp).get()

    private fun launch(document: Document, skipHelp: Boolean = true): ActivityController<ScannerActivity> {
        // The action is the package name followed by ".io.talbevo.sdk.scanner".
        val intent = Intent("${context.packageName}.io.talbevo.sdk.scanner")
            .putExtra("key_document", document as Parcelable)
            .putExtra("key_token", token)
            .putExtra("key_skip_help", skipHelp)
        // The action resolves to the scanner, as the enrollment launches it.
        assertEquals(ScannerActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(ScannerActivity::class.java, intent).setup()
    }

    /**
     * Searches the child fragments of each top-level fragment and returns the first resumed one of
     * type T. It returns null while none is resumed, which is what the waits poll on.
     */
    private inline fun <reified T : Fragment> fragment(activity: ScannerActivity): T? =
        activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<T>().firstOrNull { it.isResumed }

    private fun message(dialog: AlertDialog?) = dialog?.let { shadowOf(it).message?.toString() }

    /** Picks the file in the document picker that the upload screen opens. */
    private fun pick(scanner: ScannerActivity, file: File) {
        val upload = fragment<UploadFragment>(scanner)!!.requireView()
        // Once a file is selected the picker button is hidden, so the selection is cleared first.
        if (upload.findViewById<View>(R.id.selectFile).visibility != View.VISIBLE) {
            upload.findViewById<View>(R.id.selectFileSelectedClose).performClick()
        }
        upload.findViewById<View>(R.id.selectFile).performClick()
        // Takes the picker request the upload screen started and checks that it opens PDF
        // documents.
        val picker = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals("application/pdf", picker.intent.type)
        // Answers with a content URI that the Documents provider resolves back to file.
        shadowOf(scanner).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Documents.uri(file)))
        // Runs the upload screen's handling of the result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pdf(name: String, size: Int): File = File(temp.root, name).apply {
        val body = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n".toByteArray()
        // The header, then spaces, then the 6-byte "%%EOF\n" trailer, so the file is exactly size
        // bytes. For example, size 2000 gets 2000 − header − 6 spaces. When size is too small for
        // that, maxOf gives zero spaces and the file is just the header and the trailer.
        writeBytes(body + ByteArray(maxOf(0, size - body.size - 6)) { ' '.code.toByte() } + "%%EOF\n".toByteArray())
    }

    /** A camera frame: the card of this label (its colour, printed lines, a portrait on the front) on a green table. */
    private fun frame(label: IdClassifierLabel, brightness: Float = 1f): File {
        // A 480 × 360 frame with a 320 × 200 card placed at (80, 80).
        val image = BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        // Every colour drawn is scaled by brightness, so a darker frame dims the table, the card
        // and the portrait alike.
        fun paint(colour: Color) {
            g.color = Color((colour.red * brightness).toInt(), (colour.green * brightness).toInt(), (colour.blue * brightness).toInt())
        }
        paint(Models.TABLE)
        g.fillRect(0, 0, 480, 360)
        paint(Models.CARDS.getValue(label))
        g.fillRect(80, 80, 320, 200)
        // Seeded by the label's ordinal, so each label draws the same lines on every run.
        val random = Random(label.ordinal.toLong())
        paint(Color.DARK_GRAY)
        // Fourteen bars, each 4 px high and 12 px apart, starting at an x from 200 to 219 and 60
        // to 179 px wide.
        repeat(14) { g.fillRect(200 + random.nextInt(20), 96 + it * 12, 60 + random.nextInt(120), 4) }
        // Only front sides get the 80 × 110 portrait.
        if (label.documentSide == DocumentSide.FRONT) {
            paint(Models.PORTRAIT)
            g.fillRect(100, 110, 80, 110)
        }
        g.dispose()
        return temp.newFile().also { ImageIO.write(image, "png", it) }
    }

    /** The documents provider the picker returns files from: their name, size and bytes. */
    class Documents : ContentProvider() {
        companion object {
            const val AUTHORITY = "io.talbevo.test.documents"
            /**
             * The file's absolute path becomes the URI path, which file reads back.
             */
            fun uri(file: File): Uri = Uri.parse("content://$AUTHORITY${file.absolutePath}")
        }

        private fun file(uri: Uri) = File(uri.path!!)
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "application/pdf"
        /**
         * The provider only serves files; it neither writes nor deletes.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/** The runs' stand-in models: what each scanning model answers, worked out from its input. */
internal object Models {
    /**
     * The table colour; segmentation treats the commonest colour of a frame as the table.
     */
    val TABLE = Color(30, 110, 40)
    /**
     * The portrait colour, which ID_FD counts pixels against.
     */
    val PORTRAIT = Color(224, 172, 140)

    /** The cards the runs show, each of its own colour. */
    val CARDS = mapOf(
        IdClassifierLabel.UAE_ID_FRONT to Color(170, 200, 235),
        IdClassifierLabel.UAE_ID_BACK to Color(240, 200, 140),
        IdClassifierLabel.PASSPORT_FRONT to Color(200, 160, 215)
    )

    /**
     * Registers an answer for each model name with its output shape; tearDown clears the
     * registrations.
     */
    fun install() {
        // Card segmentation: the pixels that are not the table.
        Interpreter.register("ID_CS", intArrayOf(1, 256, 256, 1)) { input ->
            val rgb = floats(input)
            val table = commonest(rgb)
            // A pixel counts as card when its channels differ from the table's by more than 0.15
            // in sum.
            FloatArray(rgb.size / 3) { i -> if (distance(rgb, i, table) > 0.15f) 1f else 0f }
        }
        // Face on the card: a confident face when a portrait covers more than 2 % of the card.
        Interpreter.register("ID_FD", intArrayOf(1, 7, 7, 6)) { input ->
            val rgb = floats(input)
            val portrait = floatArrayOf(PORTRAIT.red / 255f, PORTRAIT.green / 255f, PORTRAIT.blue / 255f)
            // Share of pixels within 0.1 of the portrait colour. On a full card, the 80 × 110
            // portrait is 8,800 of 64,000 pixels, about 14 %, well above 2 %.
            val share = (0 until rgb.size / 3).count { distance(rgb, it, portrait) < 0.1f } / (rgb.size / 3f)
            // Only the last of the six values changes: 0.95 with a portrait, 0.1 without.
            floatArrayOf(1f, 0f, 0f, 0f, 0f, if (share > 0.02f) 0.95f else 0.1f)
        }
        // Document classifier: the label whose card colour is nearest to the card's commonest colour.
        Interpreter.register("ID_CLS", intArrayOf(1, 81)) { input ->
            val card = commonest(floats(input))
            // Picks the label whose card colour has the smallest summed channel distance to the
            // commonest colour.
            val label = CARDS.keys.minByOrNull { distance(card, 0, CARDS.getValue(it).getRGBColorComponents(null)) }!!
            // 0.99 at that label's index and 0 at each of the other 80.
            FloatArray(81) { if (it == label.index) 0.99f else 0f }
        }
    }

    /**
     * Works on a duplicate, so rewinding and reading do not move the caller's buffer.
     */
    private fun floats(input: Any): FloatArray = (input as FloatBuffer).duplicate().let { b ->
        b.rewind()
        FloatArray(b.remaining()).also { b.get(it) }
    }

    private fun commonest(rgb: FloatArray): FloatArray =
        (0 until rgb.size / 3).groupingBy { p -> (0..2).map { (rgb[p * 3 + it] * 15).toInt() } }
            .eachCount().maxByOrNull { it.value }!!.key.map { (it + 0.5f) / 15 }.toFloatArray()

    private fun distance(rgb: FloatArray, pixel: Int, colour: FloatArray): Float =
        (0..2).map { Math.abs(rgb[pixel * 3 + it] - colour[it]) }.sum()
}
