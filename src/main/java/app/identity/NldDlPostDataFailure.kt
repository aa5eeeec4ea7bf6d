/*
 * Handles a failed post of read data for the NLD_DL reader. It zeroes the progress, hides the
 * progress, success and error views and passes the exception to ApiErrorHandler. For an
 * ApiException it also builds one failure Trace, sends it to both TraceExecutor and the SDK trace
 * recorder, and may finish the activity.
 */
package app.identity

import android.view.View
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.TraceCategory
import io.talbevo.sdk.core.analytics.TraceEvent
import io.talbevo.sdk.core.analytics.TracePage
import io.talbevo.sdk.core.analytics.TraceStatus
import io.talbevo.sdk.core.analytics.TraceStatusCode
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.reader.nld.dl.view.NFCActivity

class NldDlPostDataFailure(private val activity: NFCActivity, private val exception: Exception) {

    fun run() {
        activity.maxProgress = 0

        activity.binding.progressBar.progress = 0
        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE

        val source = activity.applicationContext
        // The error handler runs for every exception type; only the tracing and finishing below
        // are limited to ApiException.
        ApiErrorHandler(source).handleError(activity, exception, true)
        if (exception is ApiException) {
            val sharedPreferences = activity.sharedPreferences
            val sessionId: String = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            // The status code is READ_DOCUMENT_VALIDATION_FAILED only for that exact errorMessage
            // and UNEXPECTED_ERROR for any other; a blank errorReason is sent as null.
            val trace = Trace(
                sessionId, TraceCategory.ENROLLMENT, TraceEvent.COMPLETE, TraceStatus.FAILURE, TracePage.READ,
                if (exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED else TraceStatusCode.UNEXPECTED_ERROR,
                if (exception.errorReason.isNotBlank()) exception.errorReason else null,
                DocumentType.NLD_DL
            )
            TraceExecutor.getInstance().submit(trace)
            val traceRecorder =
                TalbevoSDK.appContainer.traceRecorder
            val accessToken: String = activity.token
            traceRecorder.record(accessToken, trace)
            // Any other ApiException message leaves the activity open after the error handling.
            if (exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
