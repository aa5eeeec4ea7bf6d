/*
 * Runs a CameraX analyzer that turns each camera frame into a card image and passes it through a
 * chain of quality and identity checks before saving it as the front or back photo of a scan.
 * analyze decodes and rotates the frame, and submitFrame hands it to a single shared worker thread
 * unless that thread is busy. processFrame then segments the card and checks brightness, blur,
 * face, glare and document type in that order, stopping at the first failure. A failed check shows
 * a timed dialog through showMessage, and the messageShowing flag it sets pauses processing until
 * DismissTask clears it. A passing frame sets finished and is written as a JPEG by saveImage,
 * which then drives the review, success, flip-to-back or navigation steps on the main thread
 * through delayed Handler posts.
 */
package app.identity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Size
import android.view.View
import android.view.WindowManager
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.navigation.Navigation
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.scanner.view.CameraFragment
import io.talbevo.sdk.sp
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Timer
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import pl.droidsonroids.gif.GifDrawable

/**
 * Each model executor is used only through its interpreter and its timing field: every check
 * builds a float input from the card image, runs the interpreter once and turns the output into a
 * pass or fail. Within this class all inference runs on the single analysisExecutor thread.
 */
internal class ScannerAnalyzer(
    private val args: CameraFragmentArgs,
    private val fragment: CameraFragment,
    private val imageSegmentationModelExecutor: CardSegmentationModelExecutor,
    private val cardSideClassifierModelExecutor: CardSideClassifierModelExecutor,
    private val blurDetectionModelExecutor: BlurDetectionModelExecutor,
    private val faceDetectionModelExecutor: CardFaceDetectionModelExecutor,
    private val glareDetectionModelExecutor: GlareDetectionModelExecutor,
    private val idClassifierModelExecutor: IdClassifierModelExecutor,
    private val mrzClassifierModelExecutor: MrzClassifierModelExecutor
) : ImageAnalysis.Analyzer {

    /**
     * Returning null requests no particular resolution, leaving it to how the ImageAnalysis use
     * case is configured.
     */
    override fun getDefaultTargetResolution(): Size? = null

    /**
     * The current message dialog is created and shown on the UI thread by showTimedMessage. It is
     * dismissed from DismissTask, saveImage and the navigation methods, and a new message
     * dismisses the old one first.
     */
    var dialog: AlertDialog? = null
    /**
     * Set once a frame has been accepted and saved; while it is true, processFrame drops every
     * frame. Only resetScanViews sets it back to false, when the scan switches to the back side.
     */
    private var finished = false

    /**
     * Counts failed blur checks since the last save or side switch. A pass does not reset it, so
     * the blur message appears on every twentieth failure rather than after twenty failures in a
     * row.
     */
    private var blurCount = 0
    /**
     * Counts frames with a segmented card since the last reset, and the first warmupFrames of them
     * are skipped. With warmupFrames = 2, the first and second such frames return early and the
     * third is the first one checked.
     */
    private var frameCount = 0
    private val warmupFrames = 2

    /**
     * True while a message dialog is pending or visible, and processFrame drops frames while it is
     * set. showMessage sets it on the worker thread, and DismissTask clears it on the timer thread
     * once the message's duration has passed.
     */
    var messageShowing = false

    /**
     * One stream is enough, since the only sound played is the capture beep.
     */
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /**
     * The sound is loaded once at construction with the fragment's context, so the analyzer must
     * be built while the fragment is attached; requireContext throws otherwise.
     */
    private var beepSoundId: Int =
        soundPool.load(fragment.requireContext(), R.raw.beep, 1)

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun analyze(image: ImageProxy) {
        // the frame is closed once analysis returns
        image.use {
            // Holds the encoded bytes so OpenCV can decode them. It is released in the finally
            // below once imdecode has produced its own Mat.
            val originalImageBuffer = MatOfByte()
            // frame stays null when ImageConverter.toByteArray returns null, and then nothing is
            // submitted.
            val frame: Mat? = try {
                ImageConverter.toByteArray(image)?.let { data: ByteArray ->
                    originalImageBuffer.alloc(data.size)
                    originalImageBuffer.put(0, 0, data)
                    // IMREAD_UNCHANGED keeps the decoded channel count as stored, including any
                    // alpha channel; segmentImage later converts the frame with COLOR_BGRA2RGB.
                    Imgcodecs.imdecode(originalImageBuffer, Imgcodecs.IMREAD_UNCHANGED)
                }
            } finally {
                // This runs even when decoding throws, so the encoded buffer is released on every
                // path.
                originalImageBuffer.release()
            }

            if (frame != null) {
                // The Mat is rotated in place so it is upright before segmentation. For example,
                // rotationDegrees 270 selects ROTATE_90_COUNTERCLOCKWISE.
                val rotationDegrees = image.imageInfo.rotationDegrees
                if (rotationDegrees != 0) {
                    val rotateCode = when (rotationDegrees) {
                        90 -> Core.ROTATE_90_CLOCKWISE
                        180 -> Core.ROTATE_180
                        270 -> Core.ROTATE_90_COUNTERCLOCKWISE
                        else -> Core.ROTATE_90_CLOCKWISE
                    }
                    // Any angle other than 90, 180 or 270 is rotated as 90 is.
                    Core.rotate(frame, frame, rotateCode)
                }
                // Ownership of frame passes to submitFrame, which either releases it or hands it
                // to processFrame.
                submitFrame(frame)
            }
        }
    }

    /**
     * Frames are dropped rather than queued: while the worker thread is busy, the new frame is
     * released and lost. analyze therefore returns without waiting on inference.
     */
    private fun submitFrame(frame: Mat) {
        if (analysisExecutor.activeCount > 0) {
            // processFrame never sees a dropped frame, and it is the one that otherwise releases
            // it in its finally block, so the frame must be released here.
            frame.release()
            return
        }

        // From here processFrame owns the frame and releases it on every path.
        analysisExecutor.submit { processFrame(frame) }
    }

    /**
     * Runs on the analysisExecutor thread. Every early return still reaches the finally, so
     * cardImage and frame are released on every path, including after saveImage has written the
     * accepted card.
     */
    private fun processFrame(frame: Mat) {
        var cardImage: Mat? = null

        try {
            // No check runs while a capture is being handled or while a message is pending or on
            // screen.
            if (finished || messageShowing) return

            cardImage = segmentImage(frame)
            // When there is no segmented card, either because inference failed or because it
            // produced no mask, the frame ends without a message.
            if (cardImage == null || cardImage.empty()) return

            // warmup
            if (frameCount < warmupFrames) {
                // Counting happens only after segmentation succeeds, so frames without a card do
                // not use up the warmup.
                frameCount++
                return
            }

            // This is the mean of the HSV value channel (index 2) over the whole card, in the
            // range 0 to 255.
            val meanBrightness = Mat().let { hsv ->
                try {
                    Imgproc.cvtColor(cardImage, hsv, Imgproc.COLOR_BGR2HSV)
                    val mean = Core.mean(hsv)
                    mean.`val`[2]
                } finally {
                    hsv.release()
                }
            }

            // dark check
            // darkness byte from 0 to 255
            if (meanBrightness <= 70.0) {
                // For example, a mean value of 65 is at or below 70, so the dark message shows for
                // 2.5 s and frames pause until it is dismissed.
                val message = fragment.getString(R.string.uq_scan_dark_image_detected)
                showMessage(message, 2500L)
                return
            }

            // blur check
            if (!checkBlur(cardImage)) return

            // face check
            if (fragment.documentSide.name == args.document.documentType?.photoSide?.name) {
                // Only the side named by the document type's photoSide is checked for a face. A
                // null documentType or photoSide compares null with the side name, and the check
                // is skipped.
                if (!detectFace(cardImage)) return
            }

            // glare check
            if (detectGlare(cardImage)) return

            // side check
            if (args.document.documentType?.classifierSupported == false) {
                // A classifierSupported of exactly false uses only the front/back side model,
                // while null or true falls through to the document classifiers below. A side
                // mismatch returns with no message.
                val matchCheck = classifyCardSide(cardImage)
                if (matchCheck) {
                    // finished is set before saveImage, so no later frame is processed while the
                    // capture is handled.
                    finished = true
                    saveImage(cardImage)
                }
                return
            }

            // Both label types are assignable to DocumentCatalog, so either classifier feeds the
            // same check below.
            val classifyResult: DocumentCatalog? =
                if (args.document.documentType == DocumentType.MRZ) {
                    classifyMrz(cardImage)
                } else {
                    classifyIdDocument(cardImage)
                }

            val supportedDocumentTypes = classifyResult?.supportedDocumentTypes
            // A null label is always wrong; that covers confidence below 0.95 and no label with a
            // matching index. A label whose supportedDocumentTypes is null is not rejected by this
            // part. For example, a label that lists only other types while the scan expects its
            // own type is wrong.
            val wrongDocument = classifyResult == null ||
                    (supportedDocumentTypes?.let {
                        !it.contains(args.document.documentType)
                    } ?: false)

            // The label's documentSide must also equal the side being scanned, so the right document
            // held on the wrong side is rejected too.
            if (wrongDocument || (fragment.documentSide != classifyResult?.documentSide)) {
                // The message shows for 5 s, twice as long as the quality messages. It is
                // formatted with the scanned side's string and the expected document type's
                // description.
                val message = if (args.document.documentType == DocumentType.MRZ) {
                    fragment.getString(R.string.uq_scan_wrong_mrz)
                } else {
                    fragment.getString(R.string.uq_scan_wrong_document)
                }
                showMessage(
                    message.format(
                        fragment.getString(fragment.documentSide.resourceId),
                        fragment.getString(args.document.documentType!!.description)
                    ),
                    5000L
                )
            } else {
                finished = true
                saveImage(cardImage)
            }

        } finally {
            // cardImage is a separate Mat from frame, so both are released. cardImage is still
            // null when segmentation produced nothing.
            cardImage?.release()
            frame.release()
        }
    }

    /**
     * messageShowing is set on the calling thread before posting, so the very next frame is
     * already blocked even though the dialog is created later on the UI thread. If the fragment
     * has no activity, nothing is posted.
     */
    private fun showMessage(message: String, duration: Long) {
        messageShowing = true
        fragment.activity?.runOnUiThread {
            showTimedMessage(message, duration)
        }
    }

    /**
     * Runs on the UI thread. The user cannot cancel the dialog; it closes only when DismissTask
     * fires after duration milliseconds or when another path dismisses it.
     */
    private fun showTimedMessage(message: String, duration: Long) {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(fragment.context)
            .setMessage(message)
            .setCancelable(false)
            .create()
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog?.show()

        // Each message schedules its own DismissTask. The Timer runs it on the Timer's background
        // thread, and that is where messageShowing is cleared.
        timer.schedule(DismissTask(this), duration)
    }

    /**
     * One Timer thread, created with the analyzer, serves all of its messages.
     */
    private val timer = Timer()

    /**
     * Writes the accepted card as a JPEG named with a random UUID into the fragment's output
     * directory, and records the path on the scan for the current side. The finally runs even if
     * the write or the follow-up throws, so the beep, the counter reset and the queue clear always
     * happen.
     */
    private fun saveImage(cardImage: Mat) {

        // JPEG quality 100
        val params = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100)

        try {
            when (fragment.documentSide) {

                DocumentSide.FRONT -> {

                    val frontName =
                        "${fragment.outputDirectory.absolutePath}${File.separator}${UUID.randomUUID()}.jpg"

                    // On the front side the path is stored before the file is written; on the back
                    // side it is stored after.
                    fragment.scan.frontImage = frontName
                    Imgcodecs.imwrite(frontName, cardImage, params)

                    // Any message dialog is closed before the review or success state appears.
                    dialog?.dismiss()

                    // With review enabled, the captured image is shown and this class does not
                    // advance the flow further. Otherwise finishCapture shows success and
                    // schedules the next step.
                    if (fragment.scan.document.isFrontSideReviewEnabled) {
                        fragment.activity?.runOnUiThread {
                            showFrontReview()
                        }
                    } else {
                        finishCapture()
                    }
                }

                DocumentSide.BACK -> {

                    val backName =
                        "${fragment.outputDirectory.absolutePath}${File.separator}${UUID.randomUUID()}.jpg"

                    Imgcodecs.imwrite(backName, cardImage, params)

                    fragment.scan.backImage = backName

                    // Without review, completeCapture shows success and navigates to the output 2
                    // s later.
                    if (!fragment.scan.document.isBackSideReviewEnabled) {
                        completeCapture()
                    } else {
                        fragment.activity?.runOnUiThread {
                            showBackReview()
                        }
                    }
                }
            }
        } finally {
            beep()
            // Counters restart from zero, so the next side gets its own warmup frames and its own
            // blur message cadence.
            blurCount = 0
            frameCount = 0
            params.release()
            // Removes frames already queued on the worker so that none of them runs after the
            // capture; frames submitted later are stopped by finished.
            analysisExecutor.queue.clear()
        }
    }


    // show the review of the front side
    private fun showFrontReview() {
        fragment.showCapturedImage()
    }

    // show the review of the back side
    private fun showBackReview() {
        fragment.showCapturedImage()
    }

    // complete capture process (back)
    private fun completeCapture() {
        // The success state is posted to the UI thread at once. Navigation is posted to the main
        // looper 2 s later, so the success state stays visible that long first.
        fragment.activity?.runOnUiThread {
            showBackSuccess()
        }
        Handler(Looper.getMainLooper()).postDelayed({
            navigateToOutputIfReady()
        }, 2000L)
    }

    // show the success state of the back side
    private fun showBackSuccess() {
        fragment.showSuccessState()
    }

    // navigate to output fragment
    private fun navigateToOutputIfReady() {
        // The delayed post may fire after the fragment's cameraExecutor has terminated, and
        // navigation is then skipped.
        if (fragment.cameraExecutor.isTerminated) {
            return
        }
        dialog?.dismiss()
        // Navigation is also skipped when the fragment has no activity by the time the post fires;
        // requireActivity below would throw otherwise.
        if (fragment.activity != null) {
            Navigation.findNavController(
                fragment.requireActivity(),
                R.id.container
            ).navigate(
                CameraToOutputAction(fragment.scan)
            )
        }
    }

    private fun showFrontSuccess() {
        fragment.showSuccessState()
    }

    // navigate to output fragment once
    private fun navigateToOutputDirect() {
        // Used for single-sided documents, where the front capture is the whole scan.
        dialog?.dismiss()
        if (fragment.activity != null) {
            Navigation.findNavController(
                fragment.requireActivity(),
                R.id.container
            ).navigate(
                CameraToOutputAction(fragment.scan)
            )
        }
    }

    // show success, then go to the output or flip to the back side
    private fun finishCapture() {
        fragment.activity?.runOnUiThread {
            showFrontSuccess()
        }
        // For a two-sided document the success state shows at 0 s, the flip animation at 2 s and
        // the back side becomes active at 4.5 s. A null documentType is treated as two-sided.
        val scanType = args.document.documentType
        if (scanType != null && scanType.singleSideDocument) {
            Handler(Looper.getMainLooper()).postDelayed({
                navigateToOutputDirect()
            }, 2000L)
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                showFlipAnimationDelayed()
            }, 2000L)
        }
    }

    // show flip animation
    private fun showFlipAnimationDelayed() {
        // The chain stops if the camera executor terminated during the 2 s delay; then neither the
        // animation nor the side switch runs.
        if (fragment.cameraExecutor.isTerminated) {
            return
        }
        // Switch to UI thread to show flip animation
        fragment.activity?.runOnUiThread {
            startFlipAnimation()
        }
        Handler(Looper.getMainLooper()).postDelayed({
            switchToBackSide()
        }, 2500L)
    }

    // start flip animation
    private fun startFlipAnimation() {
        // binding!! throws if the fragment's view binding is gone, so this must run while the view
        // exists.
        fragment.binding!!.let {
            it.scanLayout.scanGuide.visibility = View.GONE
            it.scanLayout.scanHint.visibility = View.GONE
            it.scanLayout.flipContainer.visibility = View.VISIBLE
            it.flipOverlay.visibility = View.VISIBLE

            it.scanLayout.flipAnimationView.setImageResource(R.drawable.uq_core_animation_id_flip)
            // The cast expects the flip resource to load as a GifDrawable, and start begins its
            // playback.
            val drawable = it.scanLayout.flipAnimationView.drawable
            (drawable as GifDrawable).start()
        }
    }

    // switch to the back side
    private fun switchToBackSide() {
        if (fragment.cameraExecutor.isTerminated) {
            return
        }
        // resetScanViews also clears finished and both counters, so processFrame accepts frames
        // again.
        resetScanViews()
        // processFrame, the classifiers and saveImage compare against documentSide, so from here
        // the next accepted frame is saved as the back image.
        fragment.documentSide = DocumentSide.BACK
        fragment.activity?.runOnUiThread {
            showBackSideMessage()
        }
    }

    private fun showBackSideMessage() {
        fragment.updateScanMessage()
    }

    // blur check & list of blur output
    private fun checkBlur(cardImage: Mat): Boolean {
        // Returns true only when both the blur model and sp.bD accept the card. Any rejection
        // returns false, and every twentieth failure since the last reset also shows the blur
        // message. The model input is 256 x 256 in the card's own channel order, scaled from
        // 0..255 to 0..1.
        val resizedMat = Mat()
        val floatMat = Mat()
        val inputBuffer = try {
            Imgproc.resize(cardImage, resizedMat, org.opencv.core.Size(256.0, 256.0))
            resizedMat.convertTo(floatMat, CvType.CV_32F)

            val size = (floatMat.total() * floatMat.channels()).toInt()
            val floatArray = FloatArray(size)
            // Reads every element at once, since total() * channels() is the element count of the
            // new continuous float Mat; for a three-channel card that is 256 * 256 * 3 = 196608.
            floatMat.get(0, 0, floatArray)

            for (i in 0 until size) {
                floatArray[i] /= 255f
            }

            // The native buffers are released in the finally, and only the wrapped Java array is
            // used after this.
            FloatBuffer.wrap(floatArray)
        } finally {
            resizedMat.release()
            floatMat.release()
        }

        val result = try {
            // inferenceTime first holds the start time and is then overwritten with the elapsed
            // milliseconds.
            blurDetectionModelExecutor.inferenceTime = SystemClock.uptimeMillis()

            // The output buffer has the same byte capacity as the ones used for segmentation and
            // glare, and uses native byte order.
            val outputBuffer =
                ByteBuffer.allocateDirect(262144)
            outputBuffer.order(ByteOrder.nativeOrder())

            blurDetectionModelExecutor.interpreter.run(inputBuffer, outputBuffer)

            blurDetectionModelExecutor.inferenceTime =
                SystemClock.uptimeMillis() - blurDetectionModelExecutor.inferenceTime

            val mat = BlurDetectionModelExecutor.bufferToMat(outputBuffer)
            try {
                var lowPercentage = 0.0
                var mediumPercentage = 0.0
                var highPercentage = 0.0
                var isBlurred = false

                if (mat != null) {
                    // Each ratio is taken over the output mask for one band of values: 12.75 to
                    // 102, 102 to 204, and 204 to 255.
                    lowPercentage = BlurDetectionModelExecutor.inRangeRatio(mat, 12.75, 102.0)
                    mediumPercentage =
                        BlurDetectionModelExecutor.inRangeRatio(mat, 102.0, 204.0)
                    highPercentage =
                        BlurDetectionModelExecutor.inRangeRatio(mat, 204.0, 255.0)

                    // blur thresholds
                    val mediumThreshold = 13.0
                    val mediumAndHighThreshold = 13.0
                    val highThreshold = 8.0

                    // The card counts as blurred when any rule holds. Example: medium 9 and high 5
                    // fail the first rule (9 < 13) but meet the second (14 >= 13); medium 2 and
                    // high 9 are caught by the third rule alone (11 < 13, but 9 >= 8).
                    isBlurred = when {
                        mediumPercentage >= mediumThreshold -> true
                        mediumPercentage + highPercentage >= mediumAndHighThreshold -> true
                        highPercentage >= highThreshold -> true
                        else -> false
                    }
                }

                val executionLog = StringBuilder()
                executionLog.append("Model type: BlurDetectionModelExecutor\n")
                executionLog.append("Input Image Size: 256 x 256\n")
                executionLog.append("Model execution time: ${blurDetectionModelExecutor.inferenceTime} ms\n")

                BlurDetectionResult(
                    lowPercentage,
                    mediumPercentage,
                    highPercentage,
                    isBlurred,
                    executionLog.toString()
                )
            } finally {
                mat?.release()
            }
        } catch (e: Exception) {
            val executionLog = StringBuilder()
            executionLog.append("Model type: BlurDetectionModelExecutor\n")
            executionLog.append("Input Image Size: 256 x 256\n")
            executionLog.append("Model execution time: ${blurDetectionModelExecutor.inferenceTime} ms\n")

            BlurDetectionResult(
                0.0,
                0.0,
                0.0,
                false,
                executionLog.toString()
            )
        }

        // sp.bD receives the card's native address, and its score must be at least 10 for the card
        // to pass.
        val dftScore = sp.bD(cardImage.nativeObj)

        // Example: a model result that is not rejected, with a score of 12, passes; a score of 9.5
        // fails even when the model found no blur.
        if (!result.reject && dftScore >= 10.0) {
            return true
        }

        // Failures 20, 40, 60 and so on show the message, and the others fail without one.
        blurCount++

        if (blurCount % 20 == 0) {
            val message = fragment.getString(R.string.uq_scan_blur_image_detected)
            showMessage(message, 2500L)
            return false
        }

        return false
    }

    // reset scan views
    private fun resetScanViews() {
        // Runs from switchToBackSide on the main looper. It restores the scan guide, hides the
        // flip views and clears the capture state so frames are processed again.
        fragment.binding!!.let {
            it.scanLayout.scanGuide.visibility = View.VISIBLE
            it.scanLayout.scanHint.visibility = View.GONE
            it.scanLayout.flipContainer.visibility = View.GONE
            it.flipOverlay.visibility = View.GONE

            finished = false
            blurCount = 0
            frameCount = 0
        }
    }

    // classify card side
    private fun classifyCardSide(cardImage: Mat): Boolean {
        // Returns true only when the side model's top class matches the side being scanned: class
        // 1 for FRONT, class 0 for BACK. The input is 128 x 128 RGB scaled to 0..1.
        val resizedMat = Mat()
        val rgbMat = Mat()
        val floatMat = Mat()
        val inputBuffer = try {
            Imgproc.resize(cardImage, resizedMat, org.opencv.core.Size(128.0, 128.0))
            Imgproc.cvtColor(resizedMat, rgbMat, Imgproc.COLOR_BGR2RGB)
            rgbMat.convertTo(floatMat, CvType.CV_32F)

            val size = (floatMat.total() * floatMat.channels()).toInt()
            val floatArray = FloatArray(size)
            floatMat.get(0, 0, floatArray)
            for (i in 0 until size) {
                floatArray[i] = floatArray[i] / 255f
            }

            FloatBuffer.wrap(floatArray)
        } finally {
            resizedMat.release()
            rgbMat.release()
            floatMat.release()
        }

        val result = try {
            cardSideClassifierModelExecutor.timestamp =
                SystemClock.uptimeMillis()

            val output = Array(1) { FloatArray(3) }
            cardSideClassifierModelExecutor.interpreter.run(
                inputBuffer,
                output
            )

            // Takes the argmax of the three scores. For example, [0.1, 0.8, 0.1] gives index 1,
            // which is read as the front side; index 2 maps to -1 and matches no side.
            val labelMax = output[0].indices.maxByOrNull { output[0][it] } ?: -1
            // 0: back side, 1: front side
            val side = when (labelMax) {
                0 -> 0.0f
                1 -> 1.0f
                else -> -1.0f
            }

            cardSideClassifierModelExecutor.timestamp =
                SystemClock.uptimeMillis() - cardSideClassifierModelExecutor.timestamp

            val executionLog = StringBuilder()
            executionLog.append("Model type: CardSideClassifierModelExecutor\n")
            executionLog.append("Input Image Size: 128.0 x 128.0\n")
            executionLog.append("Model execution time: ${cardSideClassifierModelExecutor.timestamp} ms\n")

            CardSideResult(
                side,
                executionLog.toString()
            )
        } catch (e: Exception) {
            val executionLog = StringBuilder()
            executionLog.append("Model type: CardSideClassifierModelExecutor\n")
            executionLog.append("Input Image Size: 128.0 x 128.0\n")
            executionLog.append("Model execution time: ${cardSideClassifierModelExecutor.timestamp} ms\n")

            // A failed inference gives side -1, so the check fails without a message.
            CardSideResult(
                -1.0f,
                executionLog.toString()
            )
        }

        val sideValue = result.side

        return (DocumentSide.FRONT == fragment.documentSide && sideValue == 1.0f) ||
                (DocumentSide.BACK == fragment.documentSide && sideValue == 0.0f)
    }

    // mainly perform image segmentation
    private fun segmentImage(frame: Mat): Mat? {

        // Returns a new Mat built from sp.p's result, owned by the caller, which releases it in
        // processFrame. Returns null when inference throws or there is no mask.
        val resizedMat = Mat()
        val rgbMat = Mat()
        val floatMat = Mat()
        val inputBuffer = try {
            // The model sees a 256 x 256 RGB copy of the frame scaled to 0..1, while the full-size
            // frame is kept for the sp.p call below.
            Imgproc.resize(frame, resizedMat, org.opencv.core.Size(256.0, 256.0))
            Imgproc.cvtColor(resizedMat, rgbMat, Imgproc.COLOR_BGRA2RGB)
            rgbMat.convertTo(floatMat, CvType.CV_32F)

            val size = (floatMat.total() * floatMat.channels()).toInt()
            val floatArray = FloatArray(size)
            floatMat.get(0, 0, floatArray)
            for (i in 0 until size) {
                floatArray[i] = floatArray[i] / 255f
            }

            FloatBuffer.wrap(floatArray)
        } finally {
            resizedMat.release()
            rgbMat.release()
            floatMat.release()
        }

        val result = try {
            imageSegmentationModelExecutor.inferenceTime = SystemClock.uptimeMillis()

            val outBuffer = ByteBuffer.allocateDirect(262144)
            outBuffer.order(ByteOrder.nativeOrder())

            imageSegmentationModelExecutor.interpreter.run(
                inputBuffer,
                outBuffer
            )

            imageSegmentationModelExecutor.inferenceTime =
                SystemClock.uptimeMillis() - imageSegmentationModelExecutor.inferenceTime

            val outMat = CardSegmentationModelExecutor.bufferToMat(outBuffer)

            val executionLog = StringBuilder()
            executionLog.append("Model type: ImageSegmentationModelExecutor\n")
            executionLog.append("Input Image Size: 256 x 256\n")
            executionLog.append("Model execution time: ${imageSegmentationModelExecutor.inferenceTime} ms\n")

            CardSegmentationModelExecutionResult(
                outMat,
                executionLog.toString()
            )
        } catch (e: Exception) {
            val executionLog = StringBuilder()
            executionLog.append("Model type: ImageSegmentationModelExecutor\n")
            executionLog.append("Input Image Size: 256 x 256\n")
            executionLog.append("Model execution time: ${imageSegmentationModelExecutor.inferenceTime} ms\n")

            CardSegmentationModelExecutionResult(
                null,
                executionLog.toString()
            )
        }

        result.outputMask?.let {
            // The mask is released only after sp.p returns, because sp.p is given it by native
            // address.
            val cardAddress = sp.p(
                it.nativeObj,
                frame.nativeObj
            )
            // The model's mask is used up once it is resized to the card.
            it.release()
            return Mat(cardAddress)
        }

        return null
    }

    // detect face
    private fun detectFace(cardImage: Mat): Boolean {

        // Returns true when the best face score is at least 0.7. A score under 0.5 also shows the
        // face message; that includes -1 when no cell qualifies or inference fails. Scores from
        // 0.5 up to just below 0.7 fail without a message. The input is 224 x 224 RGB, resized
        // with INTER_AREA and scaled to 0..1.
        val resizedMat = Mat()
        val rgbMat = Mat()
        val floatMat = Mat()
        val inputBuffer = try {
            Imgproc.resize(
                cardImage,
                resizedMat,
                org.opencv.core.Size(224.0, 224.0), 0.0, 0.0, Imgproc.INTER_AREA
            )
            Imgproc.cvtColor(resizedMat, rgbMat, Imgproc.COLOR_BGR2RGB)
            rgbMat.convertTo(floatMat, CvType.CV_32F)

            val size = (floatMat.total() * floatMat.channels()).toInt()
            val floatArray = FloatArray(size)
            floatMat.get(0, 0, floatArray)
            for (i in 0 until size) {
                floatArray[i] /= 255f
            }

            FloatBuffer.wrap(floatArray)
        } finally {
            resizedMat.release()
            rgbMat.release()
            floatMat.release()
        }

        val result = try {
            faceDetectionModelExecutor.inferenceTime = SystemClock.uptimeMillis()

            // The output is a 7 x 7 grid with six values per cell, and only the first and sixth
            // values are read.
            val outputFeatures =
                Array(1) { Array(7) { Array(7) { FloatArray(6) } } }

            faceDetectionModelExecutor.interpreter.run(
                inputBuffer, outputFeatures
            )

            faceDetectionModelExecutor.inferenceTime =
                SystemClock.uptimeMillis() - faceDetectionModelExecutor.inferenceTime

            // confidence score
            var score = -1.0f

            // filter output
            var maxProb = -1.0f
            // Among cells whose first value is above 0.5, the highest sixth value becomes the
            // score. Example: cells (0.9, 0.6) and (0.7, 0.8) give 0.8, while a cell (0.4, 0.95)
            // is ignored.
            for (i in 0 until 7) {
                for (j in 0 until 7) {
                    // extract feature vector
                    val features = outputFeatures[0][i][j]

                    val realValue = features[0]
                    val prob = features[5]
                    if (realValue > 0.5 && prob > maxProb) {
                        score = prob
                        maxProb = prob
                    }
                }
            }

            val executionLog = StringBuilder()
            executionLog.append("Model type: FaceDetectionModelExecutor\n")
            executionLog.append("Input Image Size: 224.0 x 224.0\n")
            executionLog.append("Model execution time: ${faceDetectionModelExecutor.inferenceTime} ms\n")

            FaceDetectionModelExecutionResult(
                score,
                executionLog.toString()
            )
        } catch (e: Exception) {
            val executionLog = StringBuilder()
            executionLog.append("Model type: FaceDetectionModelExecutor\n")
            executionLog.append("Input Image Size: 224.0 x 224.0\n")
            executionLog.append("Model execution time: ${faceDetectionModelExecutor.inferenceTime} ms\n")

            FaceDetectionModelExecutionResult(
                -1.0f,
                executionLog.toString()
            )
        }

        // Example: 0.8 passes, 0.6 returns false with no message, and 0.3 returns false and shows
        // the message for 2.5 s.
        if (result.score >= 0.7f) {
            return true
        } else if (result.score < 0.5f) {
            val message = fragment.getString(R.string.uq_scan_face_detection_issue)
            showMessage(message, 2500L)
        }

        return false
    }

    // detect glare
    private fun detectGlare(cardImage: Mat): Boolean {
        // Returns true when at least 0.1 percent of the mask values lie between 204 and 255, and
        // then also shows the glare message; processFrame stops on true. A failed inference or a
        // null mask counts as no glare. The input is 256 x 256 in the card's own channel order,
        // scaled to 0..1.
        val resizedMat = Mat()
        val floatMat = Mat()
        val inputBuffer = try {
            Imgproc.resize(
                cardImage,
                resizedMat,
                org.opencv.core.Size(256.0, 256.0)
            )
            resizedMat.convertTo(floatMat, CvType.CV_32F)

            val size = (floatMat.total() * floatMat.channels()).toInt()
            val floatArray = FloatArray(size)
            floatMat.get(0, 0, floatArray)
            for (i in 0 until size) {
                floatArray[i] = floatArray[i] / 255f
            }

            FloatBuffer.wrap(floatArray)
        } finally {
            resizedMat.release()
            floatMat.release()
        }

        val result = try {
            glareDetectionModelExecutor.timestamp = SystemClock.uptimeMillis()

            // output allocation
            val outputBuffer = ByteBuffer.allocateDirect(262144)
            outputBuffer.order(ByteOrder.nativeOrder())

            glareDetectionModelExecutor.interpreter.run(
                inputBuffer, outputBuffer
            )

            glareDetectionModelExecutor.timestamp =
                SystemClock.uptimeMillis() - glareDetectionModelExecutor.timestamp

            val mat = GlareDetectionModelExecutor.toMat(outputBuffer)
            try {
                val percentage = mat?.let {
                    // This scratch mask has the same size and type as the model output. inRange
                    // marks each value in 204..255, inclusive, as nonzero.
                    val thresholdMask = Mat.zeros(it.size(), it.type())
                    val count = try {
                        Core.inRange(
                            it,
                            Scalar(204.0),
                            Scalar(255.0),
                            thresholdMask
                        )
                        Core.countNonZero(thresholdMask)
                    } finally {
                        thresholdMask.release()
                    }
                    // share of the 256 x 256 mask
                    count / 65536.0 * 100
                }
                // Example: 66 pixels give 66 / 65536 * 100 ≈ 0.1007 percent and reject, while 65
                // pixels give ≈ 0.0992 and pass.
                val isReject = percentage?.let {
                    it >= 0.1
                } ?: false

                val executionLog = StringBuilder()
                executionLog.append("Model type: GlareDetectionModelExecutor\n")
                executionLog.append("Input Image Size: 256 x 256\n")
                executionLog.append("Model execution time: ${glareDetectionModelExecutor.timestamp} ms\n")

                GlareDetectionModelExecutionResult(
                    percentage ?: 0.0,
                    isReject,
                    executionLog.toString()
                )
            } finally {
                mat?.release()
            }
        } catch (e: Exception) {
            val executionLog = StringBuilder()
            executionLog.append("Model type: GlareDetectionModelExecutor\n")
            executionLog.append("Input Image Size: 256 x 256\n")
            executionLog.append("Model execution time: ${glareDetectionModelExecutor.timestamp} ms\n")

            GlareDetectionModelExecutionResult(
                0.0,
                false,
                executionLog.toString()
            )
        }

        if (result.reject) {
            val message = fragment.getString(R.string.uq_scan_glare_detected)
            showMessage(message, 2500L)
            return true
        }

        return false
    }

    // classify id document
    private fun classifyIdDocument(idImage: Mat): IdClassifierLabel? {

        // Returns the IdClassifierLabel whose index equals the top class of the 81-way model, but
        // only when that class's score is at least 0.95. Otherwise, or on failure, it returns
        // null, which processFrame treats as the wrong document.
        val resizedMat = Mat()
        val rgbMat = Mat()
        val floatMat = Mat()
        val inputBuffer = try {
            Imgproc.resize(
                idImage,
                resizedMat,
                org.opencv.core.Size(128.0, 128.0), 0.0, 0.0, Imgproc.INTER_AREA
            )
            Imgproc.cvtColor(resizedMat, rgbMat, Imgproc.COLOR_BGR2RGB)
            rgbMat.convertTo(floatMat, CvType.CV_32F)

            val size = (floatMat.total() * floatMat.channels()).toInt()
            val floatArray = FloatArray(size)
            floatMat.get(0, 0, floatArray)
            for (i in 0 until size) {
                floatArray[i] /= 255f
            }

            FloatBuffer.wrap(floatArray)
        } finally {
            resizedMat.release()
            rgbMat.release()
            floatMat.release()
        }

        val result = try {
            idClassifierModelExecutor.timestamp =
                SystemClock.uptimeMillis()
            val output =
                Array(1) { FloatArray(81) }

            idClassifierModelExecutor.interpreter.run(
                inputBuffer,
                output
            )

            // The output array is never empty, so -1 appears only from the failure branch below.
            val index = output[0].indices.maxByOrNull { output[0][it] } ?: -1

            idClassifierModelExecutor.timestamp =
                SystemClock.uptimeMillis() - idClassifierModelExecutor.timestamp

            val confidence = if (index != -1) output[0][index] else -1.0f

            val executionLog = StringBuilder()
            executionLog.append("Model type: IdClassifierModelExecutor\n")
            executionLog.append("Input Image Size: 128.0 x 128.0\n")
            executionLog.append("Model execution time: ${idClassifierModelExecutor.timestamp} ms\n")

            IdClassifierResult(
                index,
                confidence,
                executionLog.toString()
            )
        } catch (e: Exception) {
            val executionLog = StringBuilder()
            executionLog.append("Model type: IdClassifierModelExecutor\n")
            executionLog.append("Input Image Size: 128.0 x 128.0\n")
            executionLog.append("Model execution time: ${idClassifierModelExecutor.timestamp} ms\n")

            IdClassifierResult(
                -1,
                -1f,
                executionLog.toString()
            )
        }

        // Example: a top score of 0.97 at index 12 returns the label whose index is 12, if one
        // exists; a top score of 0.94 returns null whatever the index.
        if (result.confidence >= 0.95f) {
            for (label in IdClassifierLabel.values()) {
                if (label.index == result.index) {
                    return label
                }
            }
        }

        return null
    }

    // classify mrz document
    private fun classifyMrz(mrzImage: Mat): MrzClassifierLabel? {

        // Follows the same flow as classifyIdDocument, with a two-class model and
        // MrzClassifierLabel: the top index and its score, a 0.95 confidence floor, then a lookup
        // by index.
        val resizedMat = Mat()
        val rgbMat = Mat()
        val floatMat = Mat()
        val inputBuffer =try {
            Imgproc.resize(
                mrzImage,
                resizedMat,
                org.opencv.core.Size(128.0, 128.0), 0.0, 0.0, Imgproc.INTER_AREA
            )
            Imgproc.cvtColor(resizedMat, rgbMat, Imgproc.COLOR_BGR2RGB)
            rgbMat.convertTo(floatMat, CvType.CV_32F)

            val size = (floatMat.total() * floatMat.channels()).toInt()
            val floatArray = FloatArray(size)
            floatMat.get(0, 0, floatArray)
            for (i in 0 until size) {
                floatArray[i] /= 255f
            }

            FloatBuffer.wrap(floatArray)
        } finally {
            resizedMat.release()
            rgbMat.release()
            floatMat.release()
        }

        val mrzClassifierResult = try {
            mrzClassifierModelExecutor.inferenceTime = SystemClock.uptimeMillis()

            val output = Array(1) { FloatArray(2) }

            mrzClassifierModelExecutor.interpreter.run(inputBuffer, output)

            val index = output[0].indices.maxByOrNull { output[0][it] } ?: -1

            mrzClassifierModelExecutor.inferenceTime = SystemClock.uptimeMillis() - mrzClassifierModelExecutor.inferenceTime

            val confidence = if (index != -1) output[0][index] else -1.0f

            val executionLog = StringBuilder()
            executionLog.append("Model type: MrzClassifierModelExecutor\n")
            executionLog.append("Input Image Size: 128.0 x 128.0\n")
            executionLog.append("Model execution time: ${mrzClassifierModelExecutor.inferenceTime} ms\n")

            MrzClassifierResult(
                index,
                confidence,
                executionLog.toString()
            )
        } catch (e: Exception) {
            val executionLog = StringBuilder()
            executionLog.append("Model type: MrzClassifierModelExecutor\n")
            executionLog.append("Input Image Size: 128.0 x 128.0\n")
            executionLog.append("Model execution time: ${mrzClassifierModelExecutor.inferenceTime} ms\n")

            MrzClassifierResult(
                -1,
                -1f,
                executionLog.toString()
            )
        }

        // The -1 from a failed run never reaches the lookup, because it is below 0.95.
        if (mrzClassifierResult.confidence >= 0.95f) {
            for (label in MrzClassifierLabel.values()) {
                if (label.index == mrzClassifierResult.index) {
                    return label
                }
            }
        }

        return null
    }

    // beep sound and vibration
    private fun beep() {

        // sound
        soundPool.play(
            beepSoundId,
            1.0f,
            1.0f,
            0,
            0,
            1.0f
        )

        // vibration
        val vibrator = fragment.requireContext()
            .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // VibrationEffect exists from API 26 (O); older devices use the deprecated duration-only
        // call, and both vibrate for 200 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    200L,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(200L)
        }
    }

    /**
     * Because it sits in the companion object, the executor and its single worker thread are
     * shared by every ScannerAnalyzer instance, so activeCount in submitFrame counts work from all
     * of them. Core and maximum size 1 keep analysis on one thread.
     */
    companion object {
        // setup executor; offer() inserts at the head, so the newest frame runs first
        private val analysisExecutor = ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            object : LinkedBlockingDeque<Runnable>() {
                // ThreadPoolExecutor queues a task through offer when its thread is busy, and
                // workers take tasks from the head. Overriding offer alone is therefore enough to
                // make the queue last-in, first-out.
                override fun offer(e: Runnable): Boolean = offerFirst(e)
            }
        )
    }
}
