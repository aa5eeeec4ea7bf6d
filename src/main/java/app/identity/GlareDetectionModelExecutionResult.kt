/*
 * Holds a glare percentage, a reject decision and an execution log.
 */
package app.identity

data class GlareDetectionModelExecutionResult(
        val percentage: Double,
        val reject: Boolean,
        val executionLog: String,
)
