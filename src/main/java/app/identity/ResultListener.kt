package app.identity

/**
 * Receives an error report: the session token, the stack trace and a message.
 */
interface ResultListener {

    fun onResult(token: String, stackTrace: String, message: String)
}
