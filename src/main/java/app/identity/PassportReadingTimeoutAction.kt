/*
 * A no-argument function object that, when invoked from any thread, hands the activity's timeout
 * handling to the UI thread.
 */
package app.identity

import io.talbevo.sdk.reader.passport.view.NFCActivity

internal class PassportReadingTimeoutAction(private val activity: NFCActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread { showTimeoutDialog(activity) }
    }

    companion object {
        private fun showTimeoutDialog(activity: NFCActivity) {
            activity.onReadingTimeout()
        }
    }
}
