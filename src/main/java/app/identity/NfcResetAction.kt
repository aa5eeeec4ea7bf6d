package app.identity

import io.talbevo.sdk.reader.sen.id.view.NFCActivity

/**
 * Callable as () -> Unit. It always shows the timeout dialog on the UI thread.
 */
class NfcResetAction constructor(private val activity: NFCActivity) :
    () -> Unit {

    companion object {
        fun resetView(nfcActivity: NFCActivity) {
            nfcActivity.showTimeoutDialog()
        }
    }

    fun postReset() {

        activity.runOnUiThread {
            resetView(activity)
        }
    }

    override fun invoke() {
        postReset()
    }

}
