/*
 * A callable timeout action that shows the NFC activity's timeout dialog on the UI thread, so it
 * can be invoked from any thread.
 */
package app.identity

import io.talbevo.sdk.reader.sen.id.view.NFCActivity

class SenIdReadingTimeoutAction constructor(private val activity: NFCActivity) :
    () -> Unit {

    companion object {
        fun showTimeoutDialog(activity: NFCActivity) {
            activity.showTimeoutDialog()
        }
    }

    fun postToUiThread() {

        activity.runOnUiThread {
            showTimeoutDialog(activity)
        }
    }

    override fun invoke() {
        postToUiThread()
    }

}
