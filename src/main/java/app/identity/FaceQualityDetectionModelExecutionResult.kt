/*
 * Carries a face-quality ImageCondition with a text log of the run.
 */
package app.identity

data class FaceQualityDetectionModelExecutionResult(val faceQuality: ImageCondition, val executionLog: String)
