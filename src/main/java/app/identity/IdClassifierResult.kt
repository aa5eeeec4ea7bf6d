/*
 * Holds one classifier outcome: the chosen index, its confidence and a log.
 */
package app.identity

data class IdClassifierResult(
        val index: Int,
        val confidence: Float,
        val executionLog: String)
