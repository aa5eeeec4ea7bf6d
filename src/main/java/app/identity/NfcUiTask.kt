package app.identity

import io.talbevo.sdk.reader.passport.view.NFCActivity

internal class NfcUiTask(private val activity: NFCActivity) : () -> Unit {
    override fun invoke() {
        // The dialog must be shown on the UI thread, so this task may be invoked from any thread.
        activity.runOnUiThread { refreshActivity(activity) }
    }

    companion object {
        private fun refreshActivity(activity: NFCActivity) {
            activity.onReadingTimeout()
        }
    }
}
