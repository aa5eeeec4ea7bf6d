/*
 * Pairs a face detection run's float score with its text execution log.
 */
package app.identity

data class FaceDetectionModelExecutionResult(
    val score: Float,
    val executionLog: String
)
