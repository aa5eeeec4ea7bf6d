/*
 * Pairs the detected face states with a text log of the run.
 */
package app.identity

data class EyesMouthDetectionModelExecutionResult(
    val faceStates: List<FaceState>,
    val executionLog: String
)
