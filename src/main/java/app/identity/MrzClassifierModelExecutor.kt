/*
 * Wraps a TensorFlow Lite interpreter with a mutable inference time counter that starts at zero.
 */
package app.identity

class MrzClassifierModelExecutor(
    val interpreter: org.tensorflow.lite.Interpreter
){
    var inferenceTime = 0L
}
