@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.identity

import io.talbevo.sdk.reader.sen.id.view.NFCActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for the suspending postData of [NFCActivity].
 */
class SenIdPostDataContinuation(
    private val activity: NFCActivity,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var activityRef: NFCActivity? = null
    var result: Any? = null
    var continuationLabel: Int = 0

    /**
     * Stores the result and sets the sign bit of the label, so postData resumes rather than
     * starting over.
     */
    override fun invokeSuspend(result: Result<Any?>): Any {
        this.result = result
        continuationLabel = continuationLabel or Int.MIN_VALUE
        return NFCActivity.postData(activity, null, this)
    }
}
