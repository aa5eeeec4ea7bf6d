/*
 * Pairs a list of face detections with an execution log string.
 */
package app.identity

data class FaceDetectionsResult(
    val faceDetections: List<FaceDetection>,
    val executionLog: String
)
