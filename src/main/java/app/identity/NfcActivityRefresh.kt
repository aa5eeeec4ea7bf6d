package app.identity

import io.talbevo.sdk.reader.omn.id.view.NFCActivity

class NfcActivityRefresh(val activity: NFCActivity) : () -> Unit {

    fun postRefresh() {
        // Showing a dialog must happen on the UI thread, so the call is posted there.
        activity.runOnUiThread {
            refreshActivity(activity)
        }
    }

    override fun invoke() {
        postRefresh()
    }

    companion object {
        fun refreshActivity(activity: NFCActivity) {
            activity.showTimeoutDialog();
        }
    }
}
