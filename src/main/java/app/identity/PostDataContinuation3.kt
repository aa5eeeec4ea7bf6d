package app.identity

import io.talbevo.sdk.reader.sau.id.view.NFCActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PostDataContinuation3(val activity: NFCActivity, completion: Continuation<Unit>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var currentActivity: NFCActivity? = null

    var result: Any? = null

    /**
     * Keeps the resumed value on this object and re-enters postData with this same continuation.
     */
    override fun invokeSuspend(result: Any): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        return activity.postData(null, this)
    }
}
