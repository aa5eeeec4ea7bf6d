package app.identity

import android.util.Log

object Logger {

    /**
     * All SDK info logs share one tag, so they can be filtered together.
     */
    fun logInfo(message: String) {
        Log.i("-----TalbevoSDK", message)
    }

    fun logHttpRequest(message: String) {
        // No-op: HTTP requests are not logged
    }
}
