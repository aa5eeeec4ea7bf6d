/*
 * Holds a TensorFlow Lite interpreter plus a mutable timestamp starting at zero.
 */
package app.identity

import org.tensorflow.lite.Interpreter

class CardSideClassifierModelExecutor (
        val interpreter: Interpreter
) {
    var timestamp: Long = 0
}
