package app.identity

/**
 * Outcome of one card side classification: 1 for the front, 0 for the back, -1 for neither, and
 * the log text of the run.
 */
data class CardSideResult(
    val side: Float,
    val executionLog: String
)
