package app.identity

import org.tensorflow.lite.Interpreter

/**
 * TFLite interpreter wrapper. The interpreter handle is [val],
 * while [timestamp] is [var] and can be updated by callers.
 */
class IdClassifierModelExecutor(val interpreter: Interpreter) {
    /**
     * Stays zero until a caller sets it; nothing here updates it.
     */
    var timestamp: Long = 0L
}
