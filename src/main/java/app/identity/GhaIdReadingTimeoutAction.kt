/*
 * A no-argument callback that can be invoked from any thread; it moves to the activity's UI thread
 * and shows the activity's timeout dialog.
 */
package app.identity

import io.talbevo.sdk.reader.gha.id.view.NFCActivity

class GhaIdReadingTimeoutAction(val activity: NFCActivity) : () -> Unit {
    override fun invoke() {
        postToUiThread()
    }

    fun postToUiThread() {
        activity.runOnUiThread { showTimeoutDialog(activity) }
    }

    companion object {
        fun showTimeoutDialog(activity: NFCActivity) {
            activity.showTimeoutDialog()
        }
    }
}
