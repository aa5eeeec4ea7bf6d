/*
 * A zero-argument callback that, when invoked from any thread, hands the activity's
 * reading-timeout handling to the UI thread.
 */
package app.identity

import io.talbevo.sdk.reader.bhr.id.view.NFCActivity

class BhrIdReadingTimeoutAction(private val activity: NFCActivity) : () -> Unit {

    override fun invoke() {
        activity.runOnUiThread { showTimeoutDialog(activity) }
    }

    companion object {
        private fun showTimeoutDialog(activity: NFCActivity) {
            activity.onReadingTimeout()
        }
    }
}
