package app.identity

import org.tensorflow.lite.c_2

/**
 * Pairs the interpreter with a mutable timestamp that starts at 0.
 */
class InterpreterHolder2 (
        val interpreter: c_2
) {
    var timestamp: Long = 0
}
