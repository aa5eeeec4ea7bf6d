package app.identity

class InterpreterHolder(val interpreter: org.tensorflow.lite.c_2) {

    /**
     * Starts at zero and is never updated by this class, only by callers.
     */
    var lastRunNanos: Long = 0L
}
