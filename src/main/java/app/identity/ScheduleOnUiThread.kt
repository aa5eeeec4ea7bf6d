/*
 * Acts as a no-argument function that, when invoked from any thread, posts the activity's force
 * reading timeout display onto its UI thread through runOnUiThread.
 */
package app.identity

import io.talbevo.sdk.reader.sau.id.view.NFCActivity

internal class ScheduleOnUiThread(private val activity: NFCActivity) : () -> Unit {

    internal fun postTimeoutToUi() {
        activity.runOnUiThread { showForceReadingTimeout(activity) }
    }

    override fun invoke() {
        postTimeoutToUi()
    }

    companion object {
        internal fun showForceReadingTimeout(activity: NFCActivity) {
            activity.showForceReadingTimeout()
        }
    }
}
