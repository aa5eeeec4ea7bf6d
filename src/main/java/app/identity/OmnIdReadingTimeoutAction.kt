/*
 * Acts as a callback that, when invoked, shows the NFC activity's timeout dialog on the UI thread.
 */
package app.identity

import io.talbevo.sdk.reader.omn.id.view.NFCActivity

class OmnIdReadingTimeoutAction(val activity: NFCActivity) : () -> Unit {

    fun postToUiThread() {
        // Lets invoke be called from any thread.
        activity.runOnUiThread {
            showTimeoutDialog(activity)
        }
    }

    override fun invoke() {
        postToUiThread()
    }

    companion object {
        fun showTimeoutDialog(activity: NFCActivity) {
            activity.showTimeoutDialog();
        }
    }
}
