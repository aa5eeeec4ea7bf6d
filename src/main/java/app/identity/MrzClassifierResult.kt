/*
 * Holds an index, a confidence and an execution log; toString names the type
 * MrzClassifierModelExecutionResult.
 */
package app.identity

data class MrzClassifierResult(
    val index: Int,
    val confidence: Float,
    val executionLog: String
) {
    override fun toString(): String =
        "MrzClassifierModelExecutionResult(index=$index, confidence=$confidence, executionLog=$executionLog)"
}
