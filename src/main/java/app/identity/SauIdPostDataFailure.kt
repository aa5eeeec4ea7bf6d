/*
 * Handles a failed post of read data for the SAU_ID reader. It grays every step indicator, hides
 * the progress, success and error views and passes the exception to ApiErrorHandler. For an
 * ApiException it also builds a failure Trace, submits it to TraceExecutor and records it with the
 * activity's token.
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
import io.talbevo.sdk.reader.sau.id.view.NFCActivity

class SauIdPostDataFailure(private val activity: NFCActivity, private val exception: Exception) {

    fun run() {
        // Progress here is a row of step images, and each one is reset to the gray drawable.
        for (step in activity.progressBars) {
            step.setImageResource(R.drawable.uq_core_progress_gray)
        }
        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility = View.GONE
        ApiErrorHandler(activity.applicationContext).handleError(activity, exception, true)
        if (exception is ApiException) {
            val sharedPreferences = activity.sharedPreferences
            val sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: ""
            // Only an errorMessage of exactly READ_DOCUMENT_VALIDATION_FAILED yields the matching
            // status code and finishes the activity below; anything else is traced as
            // UNEXPECTED_ERROR.
            val trace = Trace(
                sessionId,
                TraceCategory.ENROLLMENT, TraceEvent.COMPLETE, TraceStatus.FAILURE, TracePage.READ,
                if (exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED else TraceStatusCode.UNEXPECTED_ERROR,
                if (exception.errorReason.isNotBlank()) exception.errorReason else null,
                DocumentType.SAU_ID
            )
            TraceExecutor.getInstance().submit(trace)
            TalbevoSDK.appContainer.traceRecorder
                .record(activity.token, trace)
            if (exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
                activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
            }
        }
    }
}
