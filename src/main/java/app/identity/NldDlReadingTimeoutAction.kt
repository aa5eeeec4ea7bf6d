/*
 * A callback that, when invoked from any thread, uses runOnUiThread to show the activity's
 * reading-timeout dialog on the UI thread.
 */
package app.identity

import io.talbevo.sdk.reader.nld.dl.view.NFCActivity

class NldDlReadingTimeoutAction(private val activity: NFCActivity) : () -> Unit {
    override fun invoke() {
        postToUiThread()
    }

    fun postToUiThread() {
        activity.runOnUiThread { showTimeoutDialog(activity) }
    }

    companion object {
        fun showTimeoutDialog(activity: NFCActivity) {
            activity.showReadingTimeoutDialog()
        }
    }
}
