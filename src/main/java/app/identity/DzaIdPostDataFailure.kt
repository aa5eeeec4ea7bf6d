/*
 * Reacts to an exception on the NFC activity. It resets the progress indicators, hides the result
 * views and passes the exception to ApiErrorHandler. Only for an ApiException does it go further:
 * it builds a DZA_ID failure trace for the read page, then submits and records that trace. It ends
 * the activity with READING_INVALID_DOCUMENT only when the error message is one of the two
 * validation codes.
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
import io.talbevo.sdk.reader.dza.id.view.NFCActivity

class DzaIdPostDataFailure(private val activity: NFCActivity, private val exception: Exception) {

    fun handle() {
        // The progress indicators are reset to gray and the progress, success and error views are
        // hidden before the error is shown.
        activity.progressBars.forEach {
            it.setImageResource(R.drawable.uq_core_progress_gray)
        }
        activity.binding.progressView.visibility = View.GONE
        activity.binding.successView.visibility = View.GONE
        activity.binding.errorView.visibility= View.GONE

        // This call runs for every exception before the ApiException check. A non-API error is
        // therefore still handled here, and the method then returns with no trace.
        ApiErrorHandler(activity.applicationContext).handleError(activity, exception, true)

        if (exception !is ApiException) {
            return
        }

        val sharedPreferences = activity.sharedPreferences

        // Both validation codes map to READ_DOCUMENT_VALIDATION_FAILED, and any other message
        // gives UNEXPECTED_ERROR. A blank errorReason is sent as a null statusMessage.
        val trace = Trace(
            sessionId = sharedPreferences.getStringOrEmpty("key_session_id") ?: "",
            category = TraceCategory.ENROLLMENT,
            event = TraceEvent.COMPLETE,
            status = TraceStatus.FAILURE,
            page = TracePage.READ,
            statusCode = when (exception.errorMessage) {
                "READ_DOCUMENT_INVALID_SIGNATURE" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                "READ_DOCUMENT_VALIDATION_FAILED" -> TraceStatusCode.READ_DOCUMENT_VALIDATION_FAILED
                else -> TraceStatusCode.UNEXPECTED_ERROR
            },
            statusMessage = if (exception.errorReason.isBlank().not()) exception.errorReason else null,
            documentType = DocumentType.DZA_ID
        )

        TraceExecutor.getInstance().submit(trace)
        TalbevoSDK.appContainer.traceRecorder.record(activity.token, trace)

        // Only these two codes close the activity. Any other API error is traced and recorded, but
        // the activity stays open.
        if (exception.errorMessage == "READ_DOCUMENT_INVALID_SIGNATURE" || exception.errorMessage == "READ_DOCUMENT_VALIDATION_FAILED") {
            activity.finishWithError(ErrorStatus.READING_INVALID_DOCUMENT, null)
        }

    }


}
