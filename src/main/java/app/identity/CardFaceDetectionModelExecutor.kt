/*
 * Pairs a TensorFlow Lite interpreter with a mutable inference-time counter that starts at zero.
 */
package app.identity

class CardFaceDetectionModelExecutor(val interpreter: org.tensorflow.lite.Interpreter) {

    var inferenceTime: Long = 0L
}
