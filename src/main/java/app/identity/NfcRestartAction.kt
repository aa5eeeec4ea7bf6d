package app.identity

import io.talbevo.sdk.reader.gha.id.view.NFCActivity

class NfcRestartAction(val activity: NFCActivity) : () -> Unit {
    override fun invoke() {
        postRefresh()
    }

    fun postRefresh() {
        // runOnUiThread runs at once on the main thread and otherwise posts, so the dialog is
        // always shown from the main thread.
        activity.runOnUiThread { restartScan(activity) }
    }

    companion object {
        fun restartScan(activity: NFCActivity) {
            activity.showTimeoutDialog()
        }
    }
}
