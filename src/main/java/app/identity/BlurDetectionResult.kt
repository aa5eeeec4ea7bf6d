package app.identity

/**
 * Data class to hold aggregated blur detection results
 */
data class BlurDetectionResult(
    /** Low blur percentage */
    val lowPercentage: Double,

    /** Medium blur percentage */
    val mediumPercentage: Double,

    /** High blur percentage */
    val highPercentage: Double,

    /** Whether the result is rejected based on blur analysis */
    val reject: Boolean,

    /** Execution log of the blur detection process */
    val executionLog: String
) {
    /**
     * Log output labels this result BlurDetectionModelExecutionResult, not the class name, and
     * prints the whole execution log.
     */
    override fun toString(): String =
        "BlurDetectionModelExecutionResult(lowPercentage=$lowPercentage, mediumPercentage=$mediumPercentage, " +
            "highPercentage=$highPercentage, reject=$reject, executionLog=$executionLog)"
}
