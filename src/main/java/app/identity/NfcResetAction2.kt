package app.identity

import io.talbevo.sdk.reader.bhr.id.view.NFCActivity

class NfcResetAction2(private val activity: NFCActivity) : () -> Unit {

    override fun invoke() {
        // Posts to the UI thread, so the timeout dialog can be shown even when invoked from a
        // background callback.
        activity.runOnUiThread { runResetOnUiThread(activity) }
    }

    companion object {
        private fun runResetOnUiThread(activity: NFCActivity) {
            activity.onReadingTimeout()
        }
    }
}
