package app.identity

import io.talbevo.sdk.reader.nld.dl.view.NFCActivity

/**
 * Can be called from any thread; the dialog is always shown on the UI thread.
 */
class NfcScreenRefresher(private val activity: NFCActivity) : () -> Unit {
    override fun invoke() {
        postRefresh()
    }

    fun postRefresh() {
        activity.runOnUiThread { refreshScreen(activity) }
    }

    companion object {
        fun refreshScreen(activity: NFCActivity) {
            activity.showReadingTimeoutDialog()
        }
    }
}
