/*
 * Runs each camera frame through a chain of face checks and, after two passing frames, captures
 * JPEG images and sends them off for validation through the fragment's view model. analyze turns
 * the ImageProxy into an upright OpenCV Mat and hands it to submitFrame, which passes it to a
 * single worker thread. On that thread processFrame runs detectFace, then the distance,
 * background, quality, eye/mouth, spotlight, darkness and pose checks in that order, and stops at
 * the first one that fails. A failing check calls showMessage, which sets showingMessage so later
 * frames return early, and schedules a CooldownResetTask two seconds later. The camera thread, the
 * worker, the timer threads and the UI thread all read and write the same flags, the frame counter
 * and the fragment's fields.
 */
package app.identity

import android.annotation.SuppressLint
import android.os.Parcelable
import android.os.SystemClock
import android.util.Size
import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import io.talbevo.sdk.face.tech5.ui.FaceOvalOverlayView
import io.talbevo.sdk.face.tech5.ui.FacialRecognitionFragment
import io.talbevo.sdk.sp
import java.nio.FloatBuffer
import java.util.Collections
import java.util.Timer
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.timerTask
import kotlin.math.min
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfInt
import org.opencv.core.Range
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

class FaceScanAnalyzer(
    val fragment: FacialRecognitionFragment,
    val faceDetectionModelExecutor: FaceDetectionExecutor,
    val faceQualityDetectionModelExecutor: FaceQualityExecutor,
    val eyesMouthDetectionModelExecutor: EyesMouthDetector
) : ImageAnalysis.Analyzer {

    /**
     * Used only by showMessage, to schedule a CooldownResetTask 2000 ms after each failure
     * message.
     */
    val failureTimer = Timer()
    /**
     * Holds the face-search timeout and the follow-up reset. detectFace replaces it with a new
     * Timer after cancelling it, because a cancelled java.util.Timer throws if asked to schedule
     * again.
     */
    var analysisTimer = Timer()
    /**
     * Set by the first passing frame. While it is true, a failed frame does not clear
     * passedFrameCount in processFrame.
     */
    var holdingPosition = false
    /**
     * Result of the latest detectFace call. It is true whenever the model returned at least one
     * face, even when more than one face made the frame fail.
     */
    var facesDetected = false
    /**
     * True from startFaceSearchTimer until a face is seen or the five-second timeout task runs. It
     * keeps processFrame from scheduling a second timeout.
     */
    var searchingFace = false
    /**
     * While true, processFrame returns before any model runs. showMessage, handleFaceTimeout and
     * captureLiveImage set it.
     */
    var showingMessage = false
    /**
     * Passing frames counted toward capture. captureLiveImage captures once this reaches 2.
     */
    var passedFrameCount: Int = 0

    /**
     * One worker thread, so processFrame never runs on two frames at once. Tasks submitted while
     * it is busy go into the ScanTaskQueue.
     */
    val analysisExecutor = ThreadPoolExecutor(
        1, // CorePoolSize
        1, // MaximumPoolSize
        0L, TimeUnit.MILLISECONDS,
        ScanTaskQueue()
    )

    /**
     * Returning null requests no resolution from the analyzer, so the ImageAnalysis use case's own
     * configuration decides it.
     */
    override fun getDefaultTargetResolution(): Size? = null

    @SuppressLint("UnsafeExperimentalUsageError")
    override fun analyze(image: ImageProxy): Unit = image.use {
        if (!fragment.sessionStarted) {
            return@use
        }

        // The buffer is released in finally whether decoding works or throws. If ImageConverter
        // returns null, frame stays null and nothing is submitted.
        val buffer = MatOfByte()
        var frame: Mat? = null
        try {
            val convertedData = ImageConverter.toByteArray(image)
            if (convertedData != null) {
                buffer.alloc(convertedData.size)
                buffer.put(0, 0, convertedData)
                // IMREAD_UNCHANGED keeps every channel. The checks later convert with BGRA codes,
                // so they expect a four-channel image here.
                frame = Imgcodecs.imdecode(buffer, Imgcodecs.IMREAD_UNCHANGED)
            }
        } finally {
            buffer.release()
        }

        if(frame != null) {
            // Rotates in place so faces are upright for the models. For example, rotationDegrees
            // 90 uses ROTATE_90_CLOCKWISE, which turns a 640x480 frame into 480x640.
            if (image.imageInfo.rotationDegrees != 0) {
                val code = when (image.imageInfo.rotationDegrees) {
                    90 -> Core.ROTATE_90_CLOCKWISE
                    180 -> Core.ROTATE_180
                    270 -> Core.ROTATE_90_COUNTERCLOCKWISE
                    else -> 0
                }
                Core.rotate(frame, frame, code)
            }

            // From here submitFrame owns the frame: it either releases it or passes it to
            // processFrame, which releases it.
            submitFrame(frame)
        }
    }

    fun submitFrame(frame: Mat) {
        // A frame that arrives while the worker is busy, or after the session has stopped, is
        // released and dropped instead of waiting.
        if (!fragment.sessionStarted || analysisExecutor.activeCount > 0) {
            frame.release()
            return
        }

        analysisExecutor.submit {
            processFrame(frame)
        }
    }

    /**
     * Takes ownership of frame and always releases it in finally. passed tells that cleanup
     * whether this frame got through every check.
     */
    fun processFrame(frame: Mat) {
        var passed = false
        try {
            if (!fragment.sessionStarted || showingMessage) {
                return
            }
            // Starts the search timeout only once. startFaceSearchTimer sets searchingFace, so
            // later frames do not schedule it again.
            if (!searchingFace && !facesDetected) {
                startFaceSearchTimer()
            }

            // A null result covers both no face and more than one face. In the second case
            // detectFace has already shown a message.
            val faceDetection = detectFace(frame) ?: return

            if (!checkFaceDistance(frame, faceDetection)) {
                return
            }
            if (!checkBackgroundDarkness(frame, faceDetection)) {
                return
            }
            if (!checkFaceQuality(frame, faceDetection)) {
                return
            }

            // An empty list means detectFaceStates rejected the frame and has already shown the
            // reason.
            val faceStates = detectFaceStates(frame, faceDetection)
            if (faceStates.isEmpty()) {
                return
            }
            if (!checkSpotlight(frame, faceDetection, faceStates)) {
                return
            }
            if (!checkFaceAndEyesDarkness(frame, faceDetection, faceStates)) {
                return
            }
            if (!checkFacePoseEstimation(frame, faceDetection, faceStates)) {
                return
            }

            passed = true
            // This frame passed every check. captureLiveImage decides whether it only counts
            // toward capture or triggers it.
            captureLiveImage(frame, faceDetection)
        } finally {
            // a failed frame starts the count over unless the position is being held
            if (!passed && !holdingPosition) {
                // Example: a first pass sets the count to 1 and holdingPosition to true, so a
                // failure afterwards leaves the count at 1 and the next pass reaches 2. Without
                // holdingPosition, the same failure would drop the count back to 0.
                passedFrameCount = 0
            }
            frame.release()
        }
    }

    /**
     * Builds the detector input by stretching the whole frame to 224x224 without keeping the
     * aspect ratio. It converts BGRA to RGB and scales each byte to 0..1, giving 224*224*3 =
     * 150528 interleaved floats in row order.
     */
    fun detectFace(frame: Mat): FaceDetection? {
        val resizedFrame = Mat()
        val convertedFrame = Mat()
        val normalizedFrame = Mat()
        val inputBuffer = try {
            Imgproc.resize(frame, resizedFrame, org.opencv.core.Size(224.0, 224.0), 0.0, 0.0, Imgproc.INTER_AREA)
            Imgproc.cvtColor(resizedFrame, convertedFrame, Imgproc.COLOR_BGRA2RGB)
            convertedFrame.convertTo(normalizedFrame, CvType.CV_32F)
            val size = (normalizedFrame.total() * normalizedFrame.channels()).toInt()
            val dstArray = FloatArray(size)
            normalizedFrame.get(0, 0, dstArray)
            for (i in 0 until size) {
                dstArray[i] /= 255.0f
            }
            // The floats have already been copied into the Java array, so all three Mats can be
            // released before the model runs.
            FloatBuffer.wrap(dstArray)
        } finally {
            resizedFrame.release()
            convertedFrame.release()
            normalizedFrame.release()
        }

        val output = faceDetectionModelExecutor.detectFaces(inputBuffer)
        Logger.log("ScannerAnalyzer", output.executionLog)
        if (output.faceDetections.isEmpty()) {
            facesDetected = false
            return null
        }

        // Any detection ends the face search: the pending timeout is cancelled, a fresh timer is
        // created, and searchingFace is cleared. If faces disappear later, processFrame starts a
        // new search.
        facesDetected = true
        analysisTimer.cancel()
        analysisTimer = Timer()
        searchingFace = false

        // Several faces still count as found for the timeout, but the frame fails with a message.
        if (output.faceDetections.size > 1) {
            showMessage(R.string.uq_face_facial_recognition_too_many_faces_found)
            return null
        }

        // The size checks above leave exactly one detection here.
        return output.faceDetections.single()
    }

    /**
     * Crops the face box and preprocesses the crop the same way detectFace does. A mouth is
     * required, and each eye must be reported as open or closed. Closed eyes are rejected unless
     * the specification allows them. An empty list tells processFrame the frame failed. On success
     * the model's full list is returned unfiltered.
     */
    fun detectFaceStates(frame: Mat, faceDetection: FaceDetection): List<FaceState> {
        // This Mat is a view into frame's pixels, not a copy, so releasing it in finally does not
        // free the frame.
        val faceImage = Mat(frame, FaceScanningUtil.getFaceRect(frame, faceDetection))
        val resizedFaceImage = Mat()
        val convertedFaceImage = Mat()
        val normalizedFaceImage = Mat()
        val inputBuffer = try {
            Imgproc.resize(faceImage, resizedFaceImage, org.opencv.core.Size(224.0, 224.0), 0.0, 0.0, Imgproc.INTER_AREA)
            Imgproc.cvtColor(resizedFaceImage, convertedFaceImage, Imgproc.COLOR_BGRA2RGB)
            convertedFaceImage.convertTo(normalizedFaceImage, CvType.CV_32F)
            val size = (normalizedFaceImage.total() * normalizedFaceImage.channels()).toInt()
            val dstArray = FloatArray(size)
            normalizedFaceImage.get(0, 0, dstArray)
            for (i in 0 until size) {
                dstArray[i] /= 255.0f
            }
            FloatBuffer.wrap(dstArray)
        } finally {
            resizedFaceImage.release()
            convertedFaceImage.release()
            normalizedFaceImage.release()
            faceImage.release()
        }

        val output = eyesMouthDetectionModelExecutor.detect(inputBuffer)
        Logger.log("ScannerAnalyzer", output.executionLog)
        val faceStates = output.faceStates
        if (faceStates.find { it.facePart === FacePart.MOUTH } == null) {
            showMessage(R.string.uq_face_facial_recognition_face_no_mouth_detected)
            return Collections.emptyList()
        }

        // If the model reports both an open and a closed state for the same eye, the first entry
        // in its list wins.
        val detectRightEyeState =
            faceStates.filter {
                it.facePart === FacePart.RIGHT_EYE_OPEN
                        || it.facePart === FacePart.RIGHT_EYE_CLOSE
            }.firstOrNull()
        val detectLeftEyeState =
            faceStates.filter {
                it.facePart === FacePart.LEFT_EYE_OPEN
                        || it.facePart === FacePart.LEFT_EYE_CLOSE
            }.firstOrNull()
        if (detectRightEyeState == null || detectLeftEyeState == null) {
            showMessage(R.string.uq_face_facial_recognition_face_no_eyes_detected)
            return Collections.emptyList()
        }
        if (!fragment.facialRecognitionSpecification.allowClosedEyes) {
            if (detectRightEyeState.facePart === FacePart.RIGHT_EYE_CLOSE
                || detectLeftEyeState.facePart === FacePart.LEFT_EYE_CLOSE
            ) {
                showMessage(R.string.uq_face_facial_recognition_no_look)
                return Collections.emptyList()
            }
        }

        return output.faceStates
    }

    /**
     * Passes the frame's native pointer and the face box to the native routine and reads back an
     * integer code. 0 passes, and 1, 2 and 3 show too far, too close and not centered. Any other
     * code fails the frame without showing a message.
     */
    fun checkFaceDistance(frame: Mat, faceDetection: FaceDetection): Boolean {
        val boundingBox = FaceScanningUtil.getFaceRect(frame, faceDetection)

        val faceDistance = sp.vFFF2(
            frame.nativeObj,
            boundingBox.x,
            boundingBox.y,
            boundingBox.width,
            boundingBox.height
        )
        Logger.log("ScannerAnalyzer", "executeFaceDistanceCheck: faceDistance $faceDistance")
        when (faceDistance) {
            0 -> {
                return true
            }
            1 -> {
                this.showMessage(R.string.uq_face_facial_recognition_face_too_far)
            }
            2 -> {
                this.showMessage(R.string.uq_face_facial_recognition_face_too_close)
            }
            3 -> {
                this.showMessage(R.string.uq_face_facial_recognition_not_centered)
            }
        }

        return false
    }

    /**
     * Measures mean HLS lightness over the full-width band from row 0 down to the bottom of the
     * face, with the face box masked out. Example: a face box with y 100 and height 200 gives rows
     * 0 to 299, and the box itself is zeroed in a 300-row mask. A mean below 50 on the 0..255
     * scale fails.
     */
    fun checkBackgroundDarkness(frame: Mat, faceDetection: FaceDetection): Boolean {
        val processedFrame = Mat()
        val hlsFrame = Mat()
        var mask: Mat? = null
        var upperArea: Mat? = null
        val backgroundDarkness = try {
            Imgproc.cvtColor(frame, processedFrame, Imgproc.COLOR_BGRA2BGR)
            Imgproc.cvtColor(processedFrame, hlsFrame, Imgproc.COLOR_BGR2HLS)
            val faceRect = FaceScanningUtil.getFaceRect(frame, faceDetection)
            // everything above the bottom of the face, with the face itself masked out
            upperArea = Mat(
                hlsFrame,
                Range(0, faceRect.y + faceRect.height),
                Range(0, frame.size().width.toInt())
            )
            // The mask starts at row 0 of the frame, so the face rectangle can be drawn with its
            // frame coordinates unchanged. Pixels with a mask value of 1 are averaged and the
            // zeroed face pixels are skipped.
            mask = Mat.ones(
                org.opencv.core.Size(frame.size().width, (faceRect.y + faceRect.height).toDouble()),
                CvType.CV_8UC1
            )
            Imgproc.rectangle(mask, faceRect, Scalar(0.0), Imgproc.FILLED)
            // In OpenCV's HLS layout, index 1 of the mean is the lightness channel.
            Core.mean(upperArea, mask).`val`[1]
        } finally {
            mask?.release()
            upperArea?.release()
            hlsFrame.release()
            processedFrame.release()
        }

        Logger.log("ScannerAnalyzer", "executeBackgroundDarknessCheck: backgroundDarkness ${"%.4f".format(backgroundDarkness)}")

        if (backgroundDarkness < 50.0) {
            this.showMessage(R.string.uq_face_facial_recognition_background_too_dark)
            return false
        }
        return true
    }

    /**
     * Finds the share of near-white pixels, lightness 250 to 255, in the region spanning both eyes
     * and the mouth. The frame fails at 7% or more: for example, 560 such pixels in a 100x80
     * region give exactly 7.0.
     */
    fun checkSpotlight(frame: Mat, faceDetection: FaceDetection, faceStates: List<FaceState>): Boolean {
        val faceDetectionRect =
            FaceScanningUtil.getFaceRect(frame, faceDetection)

        val processedArea = Mat()
        val hlsFrame = Mat()
        val lightnessChannel = Mat()
        var threshold: Mat? = null
        var subArea: Mat? = null
        val spotAreaResult = try {
            Imgproc.cvtColor(frame, processedArea, Imgproc.COLOR_BGRA2BGR)
            Imgproc.cvtColor(processedArea, hlsFrame, Imgproc.COLOR_BGR2HLS)

            val rightEyeRect = FaceScanningUtil.findRightEyeState(faceStates)?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }
            val leftEyeRect = FaceScanningUtil.findLeftEyeState(faceStates)?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }
            val mouthRect = faceStates.find {
                it.facePart === FacePart.MOUTH
            }?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }

            // Eye and mouth rectangles are relative to the face box, so the box origin is added
            // back. The right eye's left edge becomes the region's left side and the left eye's
            // right edge its right side. detectFaceStates has already required a mouth and both
            // eyes before this runs.
            val left = faceDetectionRect.x + rightEyeRect!!.x
            val top = faceDetectionRect.y + min(rightEyeRect.y, leftEyeRect!!.y)
            val right = faceDetectionRect.x + leftEyeRect.x + leftEyeRect.width
            val bottom = faceDetectionRect.y + mouthRect!!.y + mouthRect.height
            subArea = Mat(hlsFrame, Range(top, bottom), Range(left, right))

            Core.extractChannel(subArea, lightnessChannel, 1)
            threshold = Mat.zeros(lightnessChannel.size(), lightnessChannel.type())
            Core.inRange(
                lightnessChannel,
                Scalar(250.0),
                Scalar(255.0),
                threshold
            )
            val pixelsFound: Int = Core.countNonZero(threshold)
            Logger.log("FaceScanningUtil", "calculateSpotlight: pixelsFound $pixelsFound")

            // Converting to Double before dividing keeps the fraction instead of truncating it to
            // zero.
            pixelsFound.toDouble() / (threshold.cols() * threshold.rows()) * 100.0
        } finally {
            threshold?.release()
            lightnessChannel.release()
            subArea?.release()
            hlsFrame.release()
            processedArea.release()
        }

        Logger.log("ScannerAnalyzer", "executeSpotlightCheck: spotlight ${"%.4f".format(spotAreaResult)}")

        if (spotAreaResult >= 7.0) {
            this.showMessage(R.string.uq_face_facial_recognition_face_too_light)
            return false
        }
        return true
    }

    /**
     * Uses the same eyes-to-mouth region as checkSpotlight, but takes its mean lightness and fails
     * below 35. When closed eyes are not allowed, it also measures each eye with
     * measureFaceStateBrightness and fails if either value is under 30.
     */
    fun checkFaceAndEyesDarkness(frame: Mat, faceDetection: FaceDetection, faceStates: List<FaceState>): Boolean {
        val faceDetectionRect = FaceScanningUtil.getFaceRect(frame, faceDetection)

        val processedArea = Mat()
        val hlsFrame = Mat()
        var eyesAndMouth: Mat? = null
        val faceDarkness = try {
            Imgproc.cvtColor(frame, processedArea, Imgproc.COLOR_BGRA2BGR)
            Imgproc.cvtColor(processedArea, hlsFrame, Imgproc.COLOR_BGR2HLS)

            val rightEyeRect = FaceScanningUtil.findRightEyeState(faceStates)?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }
            val leftEyeRect = FaceScanningUtil.findLeftEyeState(faceStates)?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }
            val mouthRect = faceStates.find {
                it.facePart === FacePart.MOUTH
            }?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }

            eyesAndMouth = Mat(hlsFrame, Range(
                faceDetectionRect.y + min(
                    rightEyeRect!!.y,
                    leftEyeRect!!.y
                ), faceDetectionRect.y + mouthRect!!.y + mouthRect.height
            ), Range(
                faceDetectionRect.x + rightEyeRect.x,
                faceDetectionRect.x + leftEyeRect.x + leftEyeRect.width
            ))

            // mean of the lightness channel
            Core.mean(eyesAndMouth).`val`[1]
        } finally {
            eyesAndMouth?.release()
            hlsFrame.release()
            processedArea.release()
        }

        Logger.log("ScannerAnalyzer", "executeFaceEyesDarknessCheck: faceDarkness ${"%.4f".format(faceDarkness)}")

        if (faceDarkness < 35.0) {
            this.showMessage(R.string.uq_face_facial_recognition_face_eyes_too_dark)
            return false
        }

        if (!fragment.facialRecognitionSpecification.allowClosedEyes) {
            val rightEyeDarkness =
                FaceScanningUtil.findRightEyeState(faceStates)!!.
                    let { FaceScanningUtil.measureFaceStateBrightness(frame, faceDetection, it) }
            val leftEyeDarkness =
                FaceScanningUtil.findLeftEyeState(faceStates)!!.
                    let { FaceScanningUtil.measureFaceStateBrightness(frame, faceDetection, it) }
            Logger.log("ScannerAnalyzer", "executeFaceEyesDarknessCheck: rightEyeDarkness ${"%.4f".format(rightEyeDarkness)}, " +
                    "leftEyeDarkness ${"%.4f".format(leftEyeDarkness)}")

            if (rightEyeDarkness < 30.0 || leftEyeDarkness < 30.0) {
                this.showMessage(R.string.uq_face_facial_recognition_face_eyes_too_dark)
                return false
            }
        }

        return true
    }

    /**
     * Letterboxes the face crop into a 256x256 BGR image for the quality model. The crop is scaled
     * so its longer side becomes 256, then padded with gray 114 and scaled to 0..1. Unlike
     * detectFace, the channels are not reordered to RGB.
     */
    fun checkFaceQuality(frame: Mat, faceDetection: FaceDetection): Boolean {
        val faceDetectionRect = FaceScanningUtil.getFaceRect(frame, faceDetection)
        val faceDetectionImage = Mat(frame, faceDetectionRect)
        val faceImageArea = Mat()
        val resizedFaceImage = Mat()
        val normalizedFrame = Mat()

        val inputBuffer = try {
            Imgproc.cvtColor(faceDetectionImage, faceImageArea, Imgproc.COLOR_BGRA2BGR)
            // resize face image to fit into 256 x 256, keeping its aspect ratio
            val newHeight = faceDetectionImage.rows().toDouble() / faceDetectionImage.cols() * 256.0
            val newWidth = faceDetectionImage.cols().toDouble() / faceDetectionImage.rows() * 256.0
            // Example: a crop 100 wide and 200 tall gives newHeight 512, so the else branch
            // resizes it to 128x256.
            if (newHeight <= 256.0) {
                Imgproc.resize(faceImageArea, resizedFaceImage, org.opencv.core.Size(256.0, newHeight))
            } else {
                Imgproc.resize(faceImageArea, resizedFaceImage, org.opencv.core.Size(newWidth, 256.0))
            }

            // add border up to 256 x 256
            val top = ((256.0 - resizedFaceImage.rows()) / 2).toInt()
            // The +1 puts an odd remainder on the bottom and right. A width of 171 gets 42 pixels
            // on the left and 43 on the right, for a total of 256.
            val bottom = ((256.0 - resizedFaceImage.rows() + 1) / 2).toInt()
            val left = ((256.0 - resizedFaceImage.cols()) / 2).toInt()
            val right = ((256.0 - resizedFaceImage.cols() + 1) / 2).toInt()

            Logger.log("FaceQualityDetectionModelExecutor", "faceImageResized width ${resizedFaceImage.width()}, " +
                    "height ${resizedFaceImage.height()}, " +
                    "top $top, " +
                    "down $bottom, " +
                    "left $left, " +
                    "right $right")

            val borderFiller = Scalar(114.0, 114.0, 114.0)
            // The border is added in place, so resizedFaceImage comes out exactly 256x256.
            Core.copyMakeBorder(
                resizedFaceImage, resizedFaceImage,
                top,
                bottom,
                left,
                right,
                Core.BORDER_CONSTANT,
                borderFiller
            )

            resizedFaceImage.convertTo(normalizedFrame, CvType.CV_32F)
            val size = (normalizedFrame.total() * normalizedFrame.channels()).toInt()
            val result = FloatArray(size)
            normalizedFrame.get(0, 0, result)
            for (i in 0 until size) {
                result[i] /= 255.0f
            }
            FloatBuffer.wrap(result)
        } finally {
            // close used resources
            normalizedFrame.release()
            faceImageArea.release()
            resizedFaceImage.release()
            faceDetectionImage.release()
        }

        val qualityDetector = faceQualityDetectionModelExecutor
        // executionTime first holds the start timestamp and then the elapsed milliseconds. Any
        // exception from the model or classify turns into ImageCondition.UNDEFINED, which shows
        // the generic bad-quality message.
        val qualityResult: FaceQualityDetectionModelExecutionResult = try {
            // run the model to detect face quality
            qualityDetector.executionTime = SystemClock.uptimeMillis()
            // The model writes 8 scores, which classify turns into one condition.
            val output = arrayOf(FloatArray(8))
            qualityDetector.interpreter.run(inputBuffer, output)
            qualityDetector.executionTime = SystemClock.uptimeMillis() - qualityDetector.executionTime
            val faceQuality = FaceQualityExecutor.classify(output[0])
            FaceQualityDetectionModelExecutionResult(
                faceQuality,
                "Model type: FaceQualityDetectionModelExecutor\nInput Image Size: 256.0 x 256.0\n" +
                        "Model execution time: ${qualityDetector.executionTime} ms\n"
            )
        } catch (e: Exception){
            Logger.log("FaceQualityDetectionModelExecutor", e)
            FaceQualityDetectionModelExecutionResult(
                ImageCondition.UNDEFINED,
                "Model type: FaceQualityDetectionModelExecutor\nInput Image Size: 256.0 x 256.0\n" +
                        "Model execution time: ${qualityDetector.executionTime} ms\n"
            )
        }

        Logger.log("ScannerAnalyzer", qualityResult.executionLog)

        // Only CLEAR passes. BLURRED, NOISE and HAZED each have their own message, and every other
        // condition gets the generic one.
        if (qualityResult.faceQuality === ImageCondition.CLEAR) {
            return true
        }
        if (qualityResult.faceQuality === ImageCondition.BLURRED) {
            this.showMessage(R.string.uq_face_facial_recognition_face_bad_quality_blurred)
        } else if (qualityResult.faceQuality === ImageCondition.NOISE) {
            this.showMessage(R.string.uq_face_facial_recognition_face_bad_quality_noise)
        } else if (qualityResult.faceQuality === ImageCondition.HAZED) {
            this.showMessage(R.string.uq_face_facial_recognition_face_bad_quality_hazed)
        } else {
            this.showMessage(R.string.uq_face_facial_recognition_face_bad_quality)
        }
        return false
    }

    /**
     * Must finish encoding before returning, because processFrame releases frame right afterwards.
     */
    fun captureLiveImage(frame: Mat, faceDetection: FaceDetection) {
        // The first passing frame only sets holdingPosition and shows "hold position". Capture
        // happens when passedFrameCount reaches 2. A failed frame resets the count only while the
        // position is not being held.
        ++passedFrameCount
        showingMessage = true

        if (passedFrameCount < 2) {
            holdingPosition = true
            fragment.activity?.runOnUiThread { showHoldPosition() }
            return
        }

        val auditTrailImage: ByteArray? = if (fragment.facialRecognitionSpecification.auditTrailImageObfuscationType != null) {
            var obfuscatedFrame: Mat? = null
            try {
                val faceBoundingBox = FaceScanningUtil.getFaceRect(frame, faceDetection)
                obfuscatedFrame = Mat(sp.oFB2(frame.nativeObj,
                    faceBoundingBox.x,
                    faceBoundingBox.y,
                    faceBoundingBox.width,
                    faceBoundingBox.height,
                    ObfuscationType.FILLED == fragment.facialRecognitionSpecification.auditTrailImageObfuscationType)
                )
                val matOfByte = MatOfByte()
                val options = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100)
                try {
                    Imgcodecs.imencode(".jpg", obfuscatedFrame, matOfByte, options)
                    matOfByte.toArray()
                } finally {
                    options.release()
                    matOfByte.release()
                }
            } finally {
                obfuscatedFrame?.release()
            }
        } else null

        // The live image is the whole unaltered frame, encoded as a JPEG at quality 100.
        val frameBuffer = MatOfByte()
        val options = MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100)
        val liveImage = try {
            Imgcodecs.imencode(".jpg", frame, frameBuffer, options)
            frameBuffer.toArray()
        } finally {
            options.release()
            frameBuffer.release()
        }

        // Both images are stored before sessionStarted is cleared and before showValidating is
        // posted, because showValidating reads them from the fragment. Clearing sessionStarted
        // makes analyze, submitFrame and processFrame ignore any further frames.
        fragment.liveImage = liveImage
        fragment.auditTrailImage = auditTrailImage
        fragment.sessionStarted = false

        fragment.activity?.runOnUiThread { showValidating() }
    }

    /**
     * Computes three ratios from the eye centres and fails if any of them is above 0.5. When a
     * denominator would be zero, eyesToFrameImageCenter falls back to 1.0, which fails, and the
     * other two fall back to 0.0, which passes.
     */
    fun checkFacePoseEstimation(frame: Mat, faceDetection: FaceDetection, faceStates: List<FaceState>): Boolean {
        val faceDetectionRect = FaceScanningUtil.getFaceRect(frame, faceDetection)

        val rightEyeRect =
            FaceScanningUtil.findRightEyeState(faceStates)?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }
        val leftEyeRect =
            FaceScanningUtil.findLeftEyeState(faceStates)?.let {
                FaceScanningUtil.getFaceStateRect(faceDetectionRect, it)
            }

        // eye centres in frame coordinates (half sizes use integer division)
        val leftEyeCenterX =
            (faceDetectionRect.x + leftEyeRect!!.x).toDouble() + leftEyeRect.width / 2
        val rightEyeCenterX =
            (faceDetectionRect.x + rightEyeRect!!.x).toDouble() + rightEyeRect.width / 2
        val leftEyeCenterY =
            faceDetectionRect.y.toDouble() + leftEyeRect.y + leftEyeRect.height / 2
        val rightEyeCenterY =
            faceDetectionRect.y.toDouble() + rightEyeRect.y + rightEyeRect.height / 2
        val faceCenterX = faceDetectionRect.x.toDouble() + faceDetectionRect.width / 2
        val faceCenterY = faceDetectionRect.y.toDouble() + faceDetectionRect.height / 2
        val frameCenterX = frame.size().width / 2

        // Example in a 640-wide frame: eyes at x 260 and 380 give 1 - 60/60 = 0. Eyes at 220 and
        // 340 give 1 - 20/100 = 0.8, which fails.
        val leftEyeToFrameCenter = leftEyeCenterX - frameCenterX
        val frameCenterToRightEye = frameCenterX - rightEyeCenterX
        val eyesToFrameImageCenter =
            if (leftEyeToFrameCenter != 0.0 && frameCenterToRightEye != 0.0) {
                1 - leftEyeToFrameCenter / frameCenterToRightEye
            } else {
                1.0
            }

        // Example: face centre 320 with eyes at 280 and 360 gives 1 - 40/40 = 0. Eyes at 300 and
        // 360 give 1 - 20/40 = 0.5, which still passes because the test is strictly greater than
        // 0.5.
        val faceCenterToRightEye = faceCenterX - rightEyeCenterX
        val leftEyeToFaceCenter = leftEyeCenterX - faceCenterX
        val faceLookLeftRight =
            if (faceCenterToRightEye != 0.0 && leftEyeToFaceCenter != 0.0) {
                1 - faceCenterToRightEye / leftEyeToFaceCenter
            } else {
                0.0
            }

        // Both eyes usually sit above the face centre, so both offsets are negative. Eyes at y 200
        // and 200 with the centre at 250 give 1 - (-50)/(-50) = 0.
        val leftEyeToFaceCenterY = leftEyeCenterY - faceCenterY
        val rightEyeToFaceCenterY = rightEyeCenterY - faceCenterY
        val faceTilted =
            if (leftEyeToFaceCenterY != 0.0 && rightEyeToFaceCenterY != 0.0) {
                1 - leftEyeToFaceCenterY / rightEyeToFaceCenterY
            } else {
                0.0
            }

        Logger.log("ScannerAnalyzer", "executeFacePoseEstimationCheck: eyesToFrameImageCenter ${"%.4f".format(eyesToFrameImageCenter)}, " +
                "faceLookLeftRight ${"%.4f".format(faceLookLeftRight)}, " +
                "faceTilted ${"%.4f".format(faceTilted)}")

        if (eyesToFrameImageCenter > 0.5 ||
            faceLookLeftRight > 0.5 ||
            faceTilted > 0.5) {
            this.showMessage(R.string.uq_face_facial_recognition_not_centered)
            return false
        }

        return true
    }

    /**
     * Shows the find-face prompt and, 5000 ms later, hands off to handleFaceTimeout unless a face
     * has been seen by then. detectFace cancels analysisTimer as soon as a face appears, which
     * discards this task.
     */
    fun startFaceSearchTimer() {
        searchingFace = true

        fragment.activity?.runOnUiThread { showFaceNotFound() }

        analysisTimer.schedule(timerTask {
            searchingFace = false
            if (!facesDetected) {
                handleFaceTimeout()
            }
        }, 5000)
    }

    /**
     * Setting showingMessage keeps processFrame from reaching detectFace, so analysisTimer is not
     * replaced while the reset is pending. resetFaceDetection runs on the UI thread 2000 ms later.
     */
    fun handleFaceTimeout() {
        showingMessage = true

        fragment.activity?.runOnUiThread { showFaceTimeout() }

        analysisTimer.schedule(timerTask {
            fragment.activity?.runOnUiThread { fragment.resetFaceDetection() }
        }, 2000)
    }

    /**
     * Touches views, so it is only called through runOnUiThread. Each show method hides other
     * messages, sets the overlay state and invalidates the overlay so it redraws in that state.
     */
    fun showFaceNotFound() {
        val stringResId = R.string.uq_face_facial_recognition_find_face
        fragment.hideMessages()
        fragment.binding.faceOvalOverlayView.state = FaceOvalOverlayView.OverlayState.IDLE
        fragment.binding.faceOvalOverlayView.invalidate()
        fragment.binding.faceMessageIdle.setText(stringResId)
        fragment.binding.faceMessageIdle.visibility = View.VISIBLE
    }

    fun showFaceTimeout() {
        val stringResId = R.string.uq_face_facial_recognition_warning_face_detection
        fragment.hideMessages()
        fragment.binding.faceOvalOverlayView.state = FaceOvalOverlayView.OverlayState.IDLE
        fragment.binding.faceOvalOverlayView.invalidate()
        fragment.binding.faceMessageIdle.setText(stringResId)
        fragment.binding.faceMessageIdle.visibility = View.VISIBLE

        // A null session id falls back to an empty string. The same failure trace goes both to
        // TraceExecutor and to the trace recorder with the activity's token. The hosting activity
        // must be the SDK's base activity type, or the cast throws ClassCastException.
        val trace = Trace(
            fragment.sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
            fragment.traceCategory,
            TraceEvent.COMPLETE,
            TraceStatus.FAILURE,
            TracePage.FACE,
            TraceStatusCode.FACE_TIMEOUT
        )
        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(
            (fragment.activity as TalbevoBaseActivity).token,
            trace
        )
    }

    /**
     * The PROCESSING overlay and the oval animation signal that the first passing frame has been
     * accepted.
     */
    fun showHoldPosition() {
        val stringResId = R.string.uq_face_facial_recognition_hold_position
        fragment.hideMessages()
        fragment.binding.faceOvalOverlayView.state = FaceOvalOverlayView.OverlayState.PROCESSING
        fragment.binding.faceOvalOverlayView.invalidate()
        fragment.binding.faceMessageProcessing.setText(stringResId)
        fragment.binding.faceMessageProcessing.visibility = View.VISIBLE
        fragment.startOvalAnimation()
    }

    fun showFailure(stringResId: Int) {
        fragment.hideMessages()
        fragment.binding.faceOvalOverlayView.state = FaceOvalOverlayView.OverlayState.FAILURE
        fragment.binding.faceOvalOverlayView.invalidate()
        fragment.binding.faceMessageFailure.setText(stringResId)
        fragment.binding.faceMessageFailure.visibility = View.VISIBLE
    }

    /**
     * Runs on the UI thread after captureLiveImage, which sets fragment.liveImage beforehand. The
     * result of sp.e for the live image is kept in a local, while the audit image's result is
     * written back to the fragment.
     */
    fun showValidating() {
        CustomProgressDialog.ProgressDialogManager.showProgress(
            fragment.childFragmentManager,
            fragment.getString(R.string.uq_validating_data)
        )

        // fragment.auditTrailImage is overwritten with the result of sp.e. Calling this a second
        // time for the same capture would apply sp.e twice.
        if (fragment.auditTrailImage != null) {
            fragment.auditTrailImage = sp.e(fragment.auditTrailImage!!)
        }

        val data: Parcelable? = fragment.arguments?.getParcelable<Parcelable>("data")
        val liveImage = sp.e(fragment.liveImage!!)
        val auditTrailImage = fragment.auditTrailImage

        // FaceMatchParams leads to verification against the enrollment id. FaceCaptureParams leads
        // to a face match. Any other value, including missing arguments, leads to validation using
        // the specification's enrollFace and matchLevels.
        when (data) {
            is FaceMatchParams -> {
                val parameters = FaceVerifyInput(
                    data.enrollmentIdentifier,
                    liveImage,
                    auditTrailImage
                )

                // The match level comes from the parameters' own specification, not from the
                // fragment's specification.
                fragment.viewModel.postFaceVerify(
                    (fragment.activity as TalbevoBaseActivity).token,
                    data.facialRecognitionSpecification.minimumMatchLevel,
                    parameters
                )
            }
            is FaceCaptureParams -> {
                val parameters = FaceValidateRequest(
                    liveImage,
                    auditTrailImage
                )

                fragment.viewModel.postFaceMatch(
                    (fragment.activity as TalbevoBaseActivity).token,
                    data.facialRecognitionSpecification.minimumMatchLevel,
                    parameters
                )
            }
            else -> {
                val parameters = FaceValidateRequest(
                    liveImage,
                    auditTrailImage
                )

                fragment.viewModel.postFaceValidate(
                    (fragment.activity as TalbevoBaseActivity).token,
                    fragment.facialRecognitionSpecification.enrollFace,
                    fragment.facialRecognitionSpecification.matchLevels,
                    parameters
                )
            }
        }
    }

    /**
     * Runs on the worker thread. The flag is set at once so the next frame stops early, while the
     * visible failure is posted to the UI thread. Each call schedules its own CooldownResetTask
     * 2000 ms later.
     */
    fun showMessage(stringResId: Int) {
        showingMessage = true
        failureTimer.schedule(CooldownResetTask(this), 2000)
        fragment.activity?.runOnUiThread { showFailure(stringResId) }
    }

    // newest frame task is queued first
    class ScanTaskQueue : LinkedBlockingDeque<Runnable>() {
        /**
         * ThreadPoolExecutor enqueues through offer when its worker is busy. Sending that to
         * offerFirst makes the worker take the most recently submitted task next.
         */
        override fun offer(e: Runnable?): Boolean {
            return offerFirst(e)
        }
    }
}
