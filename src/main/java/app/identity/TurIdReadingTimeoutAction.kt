/*
 * Timeout callback for the TUR ID NFC reader: invoking it from any thread posts the activity's
 * showTimeoutDialog call onto the UI thread.
 */
package app.identity

import io.talbevo.sdk.reader.tur.id.view.NFCActivity

class TurIdReadingTimeoutAction(
    private val activity: NFCActivity
) : () -> Unit {
    override fun invoke() {
        postToUiThread()
    }

    fun postToUiThread() {
        activity.runOnUiThread {
            showTimeoutDialog(activity)
        }
    }

    companion object {
        fun showTimeoutDialog(activity: NFCActivity) {
            activity.showTimeoutDialog()
        }
    }
}
