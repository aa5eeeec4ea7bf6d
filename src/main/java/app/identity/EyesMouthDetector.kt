/*
 * Runs a TensorFlow Lite model on a prepared FloatBuffer and turns its grid output into eye and
 * mouth detections. detect wraps detectFaceStates, which times the run and reads each grid cell.
 * It keeps cells with a score of at least 0.5 and a positive box area, and labels each with its
 * top-scoring face part. The list then goes to filterDetections, which orders it with
 * FaceStateScoreComparator, drops boxes that overlap an already kept box by more than 0.8, and
 * keeps at most one mouth, one left eye and one right eye. inferenceTime persists between calls
 * and is reported in the result text.
 */
package app.identity

import android.os.SystemClock
import java.nio.FloatBuffer
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

class EyesMouthDetector(private val interpreter: org.tensorflow.lite.Interpreter) {
    /**
     * Holds the start timestamp during a run and the elapsed milliseconds afterwards; the fallback
     * text in detect reports whatever value it held when the exception was thrown.
     */
    private var inferenceTime = 0L

    fun detect(inputBuffer: FloatBuffer): EyesMouthDetectionModelExecutionResult {
        return try {
            detectFaceStates(inputBuffer)
        } catch (e: Exception) {
            // Any exception during inference or post-processing yields an empty detection list
            // instead of propagating.
            EyesMouthDetectionModelExecutionResult(
                emptyList(),
                "Model type: EyesMouthDetectionModelExecutor\nInput Image Size: 224.0 x 224.0\n" + "Model execution time: $inferenceTime ms\n"
            )
        }
    }

    private fun detectFaceStates(inputBuffer: FloatBuffer): EyesMouthDetectionModelExecutionResult {
        inferenceTime = SystemClock.uptimeMillis()

        // The shape is read as [batch, gridHeight, gridWidth, cellSize]; cells are read at index 0
        // for the score, 1..4 for the box and 5..9 for part scores, so cellSize must be at least
        // 10.
        val shape = interpreter.getOutputTensor(0).shape()

        val gridHeight = shape[1]
        val gridWidth = shape[2]
        val cellSize = shape[3]

        // Only a batch of one is allocated, and only output[0] is read afterwards.
        val output: Array<Array<Array<FloatArray>>> = arrayOf(Array(gridHeight) { Array(gridWidth) { FloatArray(cellSize) } })
        interpreter.run(inputBuffer, output)

        inferenceTime = SystemClock.uptimeMillis() - inferenceTime

        val detections = ArrayList<FaceState>()

        // Post-processing: find the facePart with the highest confidenceLevel and save its bounding box [xMin, yMin, xMax, yMax]
        for (row in 0 until output[0].size) {
            for (col in 0 until output[0][0].size) {

                // Cells scoring below 0.5 at index 0 are skipped; a score of exactly 0.5 is kept.
                if (output[0][row][col][0] < 0.5) continue

                // Elements 1 through 4 are the raw box values, which toFaceBox converts using the
                // cell's row, column and the grid size.
                val coordinates = output[0][row][col].copyOfRange(1, 5).let { FaceScanningUtil.toFaceBox(it, row, col, gridWidth, gridHeight) }

                // Boxes with zero or negative area are dropped.
                if (coordinates.area <= 0.0) continue

                val facePartsConfidences = output[0][row][col].copyOfRange(5, 10)
                // Ties go to the lower index, because only a strictly greater score replaces the
                // current one; for example, scores [0.2, 0.7, 0.7, 0.1, 0.0] pick index 1,
                // RIGHT_EYE_OPEN.
                var highestConfidence = -1f
                var highestIndex = 0

                for (i in facePartsConfidences.indices) {
                    if (facePartsConfidences[i] > highestConfidence) {
                        highestConfidence = facePartsConfidences[i]
                        highestIndex = i
                    }
                }

                // Maps the winning position among elements 5..9 to a face part; with five scores
                // the else branch is not reached.
                val facePart = when (highestIndex) {
                    0 -> FacePart.MOUTH
                    1 -> FacePart.RIGHT_EYE_OPEN
                    2 -> FacePart.LEFT_EYE_OPEN
                    3 -> FacePart.RIGHT_EYE_CLOSE
                    4 -> FacePart.LEFT_EYE_CLOSE
                    else -> throw UnsupportedOperationException()
                }

                // The stored confidence is the cell score at index 0, not the winning part score.
                val confidenceScaled = output[0][row][col][0]

                detections.add(
                    FaceState(
                        facePart,
                        coordinates,
                        confidenceScaled
                    )
                )
            }
        }
        val filteredDetections = detections.filterDetections()

        return EyesMouthDetectionModelExecutionResult(
            filteredDetections,
            "Model type: EyesMouthDetectionModelExecutor\nInput Image Size: 224.0 x 224.0\n" +
                    "Model execution time: $inferenceTime ms\n"
        )
    }

    companion object {
        // Filter : a maximum of 1 left eye, 1 right eye, or 1 mouth
        //          a maximum of 3 detections
        //          if overlapping rate is not more than 0.8, keep it
        private fun ArrayList<FaceState>.filterDetections(): List<FaceState> {
            // Empty and single-element lists are returned as they are, without a copy.
            if (this.isEmpty() || this.size == 1)
                return this
            val filteredDetections = ArrayList<FaceState>()
            // The first element in comparator order is always kept, and each later one is checked
            // against everything kept so far.
            val sortedList = this.sortedWith(FaceStateScoreComparator())
            filteredDetections.add(sortedList.first())
            for (d in 1 until sortedList.size) {
                var keep = true
                for (f in filteredDetections) {
                    val current = sortedList[d].coordinates
                    val other = f.coordinates
                    // Overlap of both boxes against the area they cover together
                    val intersectionArea =
                        max(0.0, min(current.yMax, other.yMax) - max(current.yMin, other.yMin)) *
                                max(0.0, min(current.xMax, other.xMax) - max(current.xMin, other.xMin))
                    // Worked example: two 10x10 boxes offset by 1 on x give an intersection of
                    // 9*10=90 and a union of 100+100-90=110, so the rate is about 0.82 and the
                    // later box is dropped.
                    val unionArea =
                        (current.yMax - current.yMin) * (current.xMax - current.xMin) +
                                (other.yMax - other.yMin) * (other.xMax - other.xMin) - intersectionArea
                    val overlappingRate = intersectionArea / unionArea
                    if (overlappingRate > 0.8)
                        keep = false
                }
                if (!keep)
                    continue

                val containsLeftEye =
                    filteredDetections.find { it.facePart == FacePart.LEFT_EYE_OPEN ||
                            it.facePart == FacePart.LEFT_EYE_CLOSE} != null
                val containsRightEye =
                    filteredDetections.find { it.facePart == FacePart.RIGHT_EYE_OPEN ||
                            it.facePart == FacePart.RIGHT_EYE_CLOSE} != null
                val containsMouth =
                    filteredDetections.find { it.facePart == FacePart.MOUTH} != null

                // Open and closed states of the same eye share one slot, so a closed right eye is
                // rejected once an open right eye has been kept.
                if ((sortedList[d].facePart == FacePart.MOUTH && containsMouth) ||
                    ((sortedList[d].facePart == FacePart.RIGHT_EYE_OPEN ||
                            sortedList[d].facePart == FacePart.RIGHT_EYE_CLOSE) && containsRightEye) ||
                    ((sortedList[d].facePart == FacePart.LEFT_EYE_OPEN ||
                            sortedList[d].facePart == FacePart.LEFT_EYE_CLOSE) && containsLeftEye)
                )
                    continue

                filteredDetections.add(sortedList[d])
            }
            return filteredDetections
        }
    }
}
