/*
 * Turns traces and error reports into POST requests that run in a coroutine on the IO dispatcher.
 * record formats a trace as EventAnalytics for the trace route, and onResult wraps a message and
 * stack trace as EventError for the error route; both go through send. Calls return before the
 * request runs.
 */
package app.identity

import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends the SDK's traces and error reports to the backend off the main thread. A failed send is
 * dropped, so the caller never fails because of it.
 */
class TraceRecorder : ResultListener {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later sends can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun record(token: String, trace: Trace) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. In
        // UTC, XXX writes the offset as Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        send(token, "api/v2/trace", EventAnalytics(
            trace.category.name, trace.event.name, trace.status.name, trace.page?.name,
            trace.statusCode?.name, trace.statusMessage, trace.documentType?.name,
            format.format(trace.timestamp)
        ))
    }

    override fun onResult(token: String, stackTrace: String, message: String) {
        send(token, "api/v2/trace/error", EventError(message, stackTrace))
    }

    private fun send(token: String, route: String, body: Any) {
        scope.launch {
            try {
                TalbevoSDK.appContainer.networkRequestManager.makeRequest(
                    route, NetworkRequestManager.HttpMethod.POST, mapOf("Authorization" to token), body, Unit::class.java
                )
            } catch (e: Exception) {
                // Only the exception message is logged, not its stack trace.
                Logger.logInfo("trace not sent: ${e.message}")
            }
        }
    }
}
