package app.identity

import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Range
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
            Imgproc.a(frame, bgrFrame, 1)
            // convert to HLS
            Imgproc.a(bgrFrame, updatedFrame, 52)

            // Rows come from y and columns from x, with 10 px padding on each side. Example: face
            // at (100, 50) with part at (20, 30) size 40x20 gives rows 70..110 and columns
            // 110..170.
            submat = Mat(
                updatedFrame,
                Range(
                    faceRect.b + faceStateRect.b - 10,
                    faceRect.b + faceStateRect.b + faceStateRect.d + 10
                ),
                Range(
                    faceRect.a + faceStateRect.a - 10,
                    faceRect.a + faceStateRect.a + faceStateRect.c + 10
                )
            )
            // average of channel 1 (lightness) over the face part region
            return Core.k(submat).a[1]
        } finally {
            submat?.r()
            updatedFrame.r()
            bgrFrame.r()
        }
    }

    /**
     * get coordinates of the face state rectangle based on the face rectangle
     * the piece of the frame that is provided is cut from original frame and scaled to 224x224,
     * for that reason coordinates should be scale accordingly
     */
    fun getFaceStateRect(faceRect: gj.d_2, faceState: FaceState): gj.d_2 {
        var xMin: Double
        var yMin: Double
        var xMax: Double
        var yMax: Double
        run {
            // Scales by faceRect.b() over sourceInputSize. Example: 112 / 224 = 0.5, which turns
            // xMin 40 into 20.
            val faceScaleXCoordinate = faceRect.b().a / faceState.sourceInputSize
            val faceScaleYCoordinate = faceRect.b().b / faceState.sourceInputSize
            xMin = faceState.coordinates.xMin * faceScaleXCoordinate
            yMin = faceState.coordinates.yMin * faceScaleYCoordinate
            xMax = faceState.coordinates.xMax * faceScaleXCoordinate
            yMax = faceState.coordinates.yMax * faceScaleYCoordinate

            // A negative min becomes 1.0, not 0; a max past the limit becomes the limit minus 1.
            if (xMin < 0) xMin = 1.0
            if (yMin < 0) yMin = 1.0
            if (xMax > faceRect.b().a) xMax = (faceRect.b().a - 1).toDouble()
            if (yMax > faceRect.b().b) yMax = (faceRect.b().b - 1).toDouble()
        }
        // The span is rounded as a whole, so origin plus span can differ from the rounded max.
        // Example: xMin 10.4 and xMax 20.6 give 10 + 10, not 21.
        val faceStateRect = gj.d_2(
            xMin.roundToInt(),
            yMin.roundToInt(),
            (xMax - xMin).roundToInt(),
            (yMax - yMin).roundToInt()
        )
        Logger.d(TAG, "getFaceStateRect coordinates based on the face: facePart ${faceState.facePart}, xMin ${faceStateRect.a}, yMin ${faceStateRect.b}, xMax ${xMax.roundToInt()}, yMax ${yMax.roundToInt()}")
        // The xMax and yMax expressions reduce to the face origin plus the part's rounded max.
        Logger.d(TAG, "getFaceStateRect coordinates based on the frame: facePart ${faceState.facePart}, xMin ${faceRect.a + faceStateRect.a}, yMin ${faceRect.b + faceStateRect.b}, xMax ${faceRect.a + faceRect.c - (faceRect.c - xMax.roundToInt())}, yMax ${faceRect.b + faceRect.d - (faceRect.d - yMax.roundToInt())}")
        return faceStateRect
    }

    fun getFaceRect(frame: Mat, faceDetection: FaceDetection): gj.d_2 {
        var xMin: Double
        var yMin: Double
        var xMax: Double
        var yMax: Double
        run {
            // Maps model coordinates onto the frame. Example: 640 / 224 ≈ 2.857, which turns xMin
            // 56 into 160.
            val faceScaleXCoordinate = frame.u().a / faceDetection.sourceInputSize
            val faceScaleYCoordinate = frame.u().b / faceDetection.sourceInputSize
            xMin = faceDetection.coordinates.xMin * faceScaleXCoordinate
            yMin = faceDetection.coordinates.yMin * faceScaleYCoordinate
            xMax = faceDetection.coordinates.xMax * faceScaleXCoordinate
            yMax = faceDetection.coordinates.yMax * faceScaleYCoordinate

            if (xMin < 0) xMin = 1.0
            if (yMin < 0) yMin = 1.0
            if (xMax > frame.u().a) xMax = (frame.u().a - 1).toDouble()
            if (yMax > frame.u().b) yMax = (frame.u().b - 1).toDouble()
        }
        val faceRect = gj.d_2(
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
