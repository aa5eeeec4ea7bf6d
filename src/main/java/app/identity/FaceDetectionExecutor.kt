/*
 * Runs a TensorFlow Lite face detection model over one prepared frame and returns the kept boxes
 * plus a text summary. detectFaces reads the output tensor shape on each call and runs the
 * interpreter. It keeps grid cells whose first value passes the score threshold, turns the next
 * four values into a box through FaceScanningUtil, then thins overlapping boxes with
 * nonMaxSuppress. inferenceTimeMillis holds the last measured duration after a successful run. Any
 * exception yields an empty detection list with the same summary format.
 */
package app.identity

import android.os.SystemClock
import org.tensorflow.lite.Interpreter
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.min

class FaceDetectionExecutor(val faceDetectionModel: Interpreter) {

    /**
     * Holds the start timestamp while the model runs, and the elapsed milliseconds once it
     * returns.
     */
    var inferenceTimeMillis: Long = 0

    fun detectFaces(rgbFrameBuffer: FloatBuffer): FaceDetectionsResult {
        // Any exception in this block ends in an empty result instead of reaching the caller.
        return try {
            // Measure face detection execution time
            inferenceTimeMillis = SystemClock.uptimeMillis()
            
            // Get output tensor shape: [1, gridHeight, gridWidth, predictionSize]
            val outputShape = faceDetectionModel.getOutputTensor(0).shape()
            val gridDimensionY = outputShape[1]
            val gridDimensionX = outputShape[2]
            // Each cell's prediction vector must hold at least five values. Index 0 is the score
            // and indices 1 to 4 feed toFaceBox.
            val predictionSize = outputShape[3]

            // Allocate output array for face detection results
            val predictionOutput = Array(1) { 
                Array(gridDimensionY) { 
                    Array(gridDimensionX) { 
                        FloatArray(predictionSize) 
                    } 
                } 
            }

            // Run face detection inference
            faceDetectionModel.run(rgbFrameBuffer, predictionOutput)
            // Subtracting the stored start turns the field into the run's duration.
            // SystemClock.uptimeMillis does not count deep sleep time.
            inferenceTimeMillis = SystemClock.uptimeMillis() - inferenceTimeMillis

            // Extract face bounding boxes from prediction grid
            val detectedFaces = arrayListOf<FaceDetection>()
            for (row in 0 until gridDimensionY) {
                for (col in 0 until gridDimensionX) {
                    val gridData = predictionOutput[0][row][col]
                    val confidenceScore = gridData[0]
                    
                    // Skip predictions below confidence threshold
                    if (confidenceScore < 0.75) continue
                    
                    // sliceArray(1..4) is inclusive and copies four values. The cell position and
                    // grid size are passed along with them.
                    val faceLocation = FaceScanningUtil.toFaceBox(
                        gridData.sliceArray(1..4),
                        row,
                        col,
                        gridDimensionX,
                        gridDimensionY
                    )
                    
                    // Skip invalid bounding boxes
                    if (faceLocation.area <= 0.0) continue
                    
                    detectedFaces += FaceDetection(faceLocation, confidenceScore)
                }
            }

            // Apply non-maximum suppression to remove overlapping detections
            val finalFaceDetections = detectedFaces.nonMaxSuppress()
            
            // Format performance statistics
            val inputDimensions = "Input Image Size: 224.0 x 224.0"
            val stats = "Model type: FaceDetectionModelExecutor\n" +
                    "$inputDimensions\n" +
                    "Model execution time: $inferenceTimeMillis ms\n"
            
            FaceDetectionsResult(finalFaceDetections, stats)
        } catch (exception: Exception) {
            val inputDimensions = "Input Image Size: 224.0 x 224.0"
            val stats = "Model type: FaceDetectionModelExecutor\n" +
                    "$inputDimensions\n" +
                    "Model execution time: $inferenceTimeMillis ms\n"
            FaceDetectionsResult(emptyList(), stats)
        }
    }

    /**
     * Greedy suppression over this list. After sorting with FaceDetectionScoreComparator, the
     * first box is always kept. Each later box is kept only if its overlap ratio with every box
     * kept so far is at most 0.8. With zero or one element the receiver itself is returned
     * unchanged. Because it is declared inside the class, it can only be called in that scope.
     */
    fun ArrayList<FaceDetection>.nonMaxSuppress(): List<FaceDetection> {
        if (isNotEmpty() && size != 1) {
            // Which box wins an overlap depends entirely on this comparator's order, since earlier
            // boxes are kept first.
            val sortedDetections = sortedWith(FaceDetectionScoreComparator())
            val selectedDetections = arrayListOf<FaceDetection>()
            selectedDetections += sortedDetections.first()
            
            // Apply non-maximum suppression algorithm
            for (i in 1 until sortedDetections.size) {
                val candidateDetection = sortedDetections[i]
                var shouldInclude = true
                
                // Check if candidate overlaps significantly with any selected detection
                for (selectedDetection in selectedDetections) {
                    val overlapX1 = max(candidateDetection.coordinates.xMin, selectedDetection.coordinates.xMin)
                    val overlapY1 = max(candidateDetection.coordinates.yMin, selectedDetection.coordinates.yMin)
                    val overlapX2 = min(candidateDetection.coordinates.xMax, selectedDetection.coordinates.xMax)
                    val overlapY2 = min(candidateDetection.coordinates.yMax, selectedDetection.coordinates.yMax)
                    
                    // Calculate intersection area
                    val overlapValueW = max(0.0, (overlapX2 - overlapX1))
                    val overlapValueH = max(0.0, (overlapY2 - overlapY1))
                    val intersectionArea = (overlapValueW * overlapValueH)
                    
                    // Calculate areas of both boxes
                    val boxCandidateArea = (candidateDetection.coordinates.xMax - candidateDetection.coordinates.xMin) *
                            (candidateDetection.coordinates.yMax - candidateDetection.coordinates.yMin)
                    val boxDetectedArea = (selectedDetection.coordinates.xMax - selectedDetection.coordinates.xMin) *
                            (selectedDetection.coordinates.yMax - selectedDetection.coordinates.yMin)
                    
                    // Example: boxes spanning 0..10 and 1..11 in x, with y 0..10 for both,
                    // intersect in 90 of a 110 union. The ratio is about 0.82, so the later box is
                    // dropped. A shift of 2 gives 80/120, about 0.67, and both boxes stay.
                    val unionArea = (boxCandidateArea + boxDetectedArea) - intersectionArea
                    
                    // Calculate Intersection over Union (IoU)
                    val iou: Double = (intersectionArea / unionArea)
                    
                    // Exclude if IoU exceeds threshold
                    if (iou > 0.8) {
                        shouldInclude = false
                        break
                    }
                }
                
                if (shouldInclude) {
                    selectedDetections.add(candidateDetection)
                }
            }
            
            return selectedDetections
        } else {
            return this
        }
    }
}
