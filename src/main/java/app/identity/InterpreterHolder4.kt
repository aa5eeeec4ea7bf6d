package app.identity

/**
 * Holds the interpreter and an inference time counter starting at zero.
 */
internal class InterpreterHolder4(
    private val interpreter: org.tensorflow.lite.c_2
){
    private var inferenceTime = 0L
}
