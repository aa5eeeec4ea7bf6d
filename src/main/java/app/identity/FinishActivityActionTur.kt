package app.identity

import io.talbevo.sdk.reader.tur.id.view.NFCActivity

class FinishActivityActionTur(
    private val activity: NFCActivity
) : () -> Unit {
    /**
     * This shows the timeout dialog and does not finish the activity.
     */
    override fun invoke() {
        finishOnUiThread()
    }

    fun finishOnUiThread() {
        // Posted to the UI thread, so invoke can be called from any thread.
        activity.runOnUiThread {
            finishActivity(activity)
        }
    }

    companion object {
        fun finishActivity(activity: NFCActivity) {
            activity.showTimeoutDialog()
        }
    }
}
