/*
 * Wraps Android Log. Info messages go under one fixed tag, debug and error messages go under the
 * caller's tag, and HTTP request logging does nothing.
 */
package app.identity

import android.util.Log

object Logger {

    fun logInfo(message: String) {
        Log.i("-----TalbevoSDK", message)
    }

    fun logHttpRequest(message: String) {
        // No-op: HTTP requests are not logged
    }

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun log(tag: String, error: Throwable) {
        Log.e(tag, error.message, error)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
