package app.identity

import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Range
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc

object FaceScanningUtil {
    private const val TAG = "FaceScanningUtil"

    /**
     * measures brightness at a specific part of the face
     */
    fun measureFaceStateBrightness(
        frame: Mat,
        faceDetection: FaceDetection,
        faceState: FaceState
    ): Double {
        // Face box in frame coordinates, then the face-part box relative to that face box.
        val faceRect = getFaceRect(frame, faceDetection)
        val faceStateRect = getFaceStateRect(faceRect, faceState)

        val bgrFrame = Mat()
        val updatedFrame = Mat()
        var submat: Mat? = null

        try {
            // drop the alpha channel
            Imgproc.cvtColor(frame, bgrFrame, Imgproc.COLOR_BGRA2BGR)
            // convert to HLS
            Imgproc.cvtColor(bgrFrame, updatedFrame, Imgproc.COLOR_BGR2HLS)

            // Rows come from y and columns from x, with 10 px padding on each side that stops at
            // the frame's edges. Example: face at (100, 50) with part at (20, 30) size 40x20 gives
            // rows 70..110 and columns 110..170.
            submat = Mat(
                updatedFrame,
                Range(
                    maxOf(faceRect.y + faceStateRect.y - 10, 0),
                    minOf(faceRect.y + faceStateRect.y + faceStateRect.height + 10, updatedFrame.rows())
                ),
                Range(
                    maxOf(faceRect.x + faceStateRect.x - 10, 0),
                    minOf(faceRect.x + faceStateRect.x + faceStateRect.width + 10, updatedFrame.cols())
                )
            )
            // average of channel 1 (lightness) over the face part region
            return Core.mean(submat).`val`[1]
        } finally {
            submat?.release()
            updatedFrame.release()
            bgrFrame.release()
        }
    }

    /**
     * get coordinates of the face state rectangle based on the face rectangle
     * the piece of the frame that is provided is cut from original frame and scaled to 224x224,
     * for that reason coordinates should be scale accordingly
     */
    fun getFaceStateRect(faceRect: Rect, faceState: FaceState): Rect {
        var xMin: Double
        var yMin: Double
        var xMax: Double
        var yMax: Double
        run {
            // Scales by faceRect.size() over sourceInputSize. Example: 112 / 224 = 0.5, which turns
            // xMin 40 into 20.
            val faceScaleXCoordinate = faceRect.size().width / faceState.sourceInputSize
            val faceScaleYCoordinate = faceRect.size().height / faceState.sourceInputSize
            xMin = faceState.coordinates.xMin * faceScaleXCoordinate
            yMin = faceState.coordinates.yMin * faceScaleYCoordinate
            xMax = faceState.coordinates.xMax * faceScaleXCoordinate
            yMax = faceState.coordinates.yMax * faceScaleYCoordinate

            // A negative min becomes 1.0, not 0; a max past the limit becomes the limit minus 1.
            if (xMin < 0) xMin = 1.0
            if (yMin < 0) yMin = 1.0
            if (xMax > faceRect.size().width) xMax = (faceRect.size().width - 1).toDouble()
            if (yMax > faceRect.size().height) yMax = (faceRect.size().height - 1).toDouble()
        }
        // The span is rounded as a whole, so origin plus span can differ from the rounded max.
        // Example: xMin 10.4 and xMax 20.6 give 10 + 10, not 21.
        val faceStateRect = Rect(
            xMin.roundToInt(),
            yMin.roundToInt(),
            (xMax - xMin).roundToInt(),
            (yMax - yMin).roundToInt()
        )
        Logger.d(TAG, "getFaceStateRect coordinates based on the face: facePart ${faceState.facePart}, xMin ${faceStateRect.x}, yMin ${faceStateRect.y}, xMax ${xMax.roundToInt()}, yMax ${yMax.roundToInt()}")
        // The xMax and yMax expressions reduce to the face origin plus the part's rounded max.
        Logger.d(TAG, "getFaceStateRect coordinates based on the frame: facePart ${faceState.facePart}, xMin ${faceRect.x + faceStateRect.x}, yMin ${faceRect.y + faceStateRect.y}, xMax ${faceRect.x + faceRect.width - (faceRect.width - xMax.roundToInt())}, yMax ${faceRect.y + faceRect.height - (faceRect.height - yMax.roundToInt())}")
        return faceStateRect
    }

    fun getFaceRect(frame: Mat, faceDetection: FaceDetection): Rect {
        var xMin: Double
        var yMin: Double
        var xMax: Double
        var yMax: Double
        run {
            // Maps model coordinates onto the frame. Example: 640 / 224 ≈ 2.857, which turns xMin
            // 56 into 160.
            val faceScaleXCoordinate = frame.size().width / faceDetection.sourceInputSize
            val faceScaleYCoordinate = frame.size().height / faceDetection.sourceInputSize
            xMin = faceDetection.coordinates.xMin * faceScaleXCoordinate
            yMin = faceDetection.coordinates.yMin * faceScaleYCoordinate
            xMax = faceDetection.coordinates.xMax * faceScaleXCoordinate
            yMax = faceDetection.coordinates.yMax * faceScaleYCoordinate

            if (xMin < 0) xMin = 1.0
            if (yMin < 0) yMin = 1.0
            if (xMax > frame.size().width) xMax = (frame.size().width - 1).toDouble()
            if (yMax > frame.size().height) yMax = (frame.size().height - 1).toDouble()
        }
        val faceRect = Rect(
            xMin.roundToInt(),
            yMin.roundToInt(),
            (xMax - xMin).roundToInt(),
            (yMax - yMin).roundToInt()
        )
        Logger.d(TAG, "getFaceRect: xMin ${xMin.roundToInt()}, yMin ${yMin.roundToInt()}, xMax ${xMax.roundToInt()}, yMax ${yMax.roundToInt()}")
        return faceRect
    }

    /**
     * converts the model output (center and size) to box coordinates in the 224x224 input space
     */
    fun toFaceBox(
        coordinates: FloatArray,
        rowOffset: Int,
        colOffset: Int,
        modelWidth: Int,
        modelHeight: Int
    ): BoundingBox {
        // Fixed at 224 regardless of any sourceInputSize value.
        val inputSize = 224.0

        // The offset is added in model cells before normalising. Example: x 0.5 at column 3 of a
        // 7-wide model gives 3.5 / 7 * 224 = 112.
        val xCenter = (coordinates[0] + colOffset) / modelWidth * inputSize      // x center
        val yCenter = (coordinates[1] + rowOffset) / modelHeight * inputSize     // y center
        // Width and height take no offset and scale straight by 224.
        val width = coordinates[2] * inputSize       // width
        val height = coordinates[3] * inputSize      // height

        val xMin = xCenter - width / 2.0
        val yMin = yCenter - height / 2.0
        val xMax = xCenter + width / 2.0
        val yMax = yCenter + height / 2.0

        // A box outside 0..224, or one with no area, becomes all zeros with -1 in place of width *
        // height.
        return if (xMin < 0 || yMin < 0 || xMax > inputSize || yMax > inputSize || xMax - xMin <= 0 || yMax - yMin <= 0) {
            BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -1.0)
        } else {
            BoundingBox(
                xMin,
                yMin,
                xMax,
                yMax,
                width,
                height,
                width * height
            )
        }
    }

    /**
     * Returns the first left-eye state, open or closed, or null if there is none.
     */
    fun findLeftEyeState(faceStates: List<FaceState>) =
        faceStates.find { it.facePart == FacePart.LEFT_EYE_OPEN || it.facePart == FacePart.LEFT_EYE_CLOSE }

    fun findRightEyeState(faceStates: List<FaceState>) =
        faceStates.find { it.facePart == FacePart.RIGHT_EYE_OPEN || it.facePart == FacePart.RIGHT_EYE_CLOSE }
}
