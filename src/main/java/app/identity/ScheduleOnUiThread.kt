package app.identity

import io.talbevo.sdk.reader.sau.id.view.NFCActivity

/**
 * Usable as a plain () -> Unit callback; each call posts the timeout screen to the UI thread.
 */
internal class ScheduleOnUiThread(private val activity: NFCActivity) : () -> Unit {

    internal fun postResetToUi() {
        activity.runOnUiThread { resetReader(activity) }
    }

    override fun invoke() {
        postResetToUi()
    }

    companion object {
        internal fun resetReader(activity: NFCActivity) {
            activity.showForceReadingTimeout()
        }
    }
}
