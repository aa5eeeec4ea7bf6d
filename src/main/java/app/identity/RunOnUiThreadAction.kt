/*
 * An action callable from any thread that runs the activity's showForceReadingTimeoutDialog on its
 * UI thread.
 */
package app.identity

class RunOnUiThreadAction(private val activity: UaeIdReadActivity) : () -> Unit {
    override fun invoke() {
        runOnActivity()
    }

    private fun runOnActivity() {
        activity.runOnUiThread {
            activity.showForceReadingTimeoutDialog()
        }
    }
}
