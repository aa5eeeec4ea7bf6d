/*
 * Plays the success sequence after a read. invoke bumps the activity's progress, and 400 ms later
 * it hides the progress view, shows the success view and starts the done animation. After another
 * 2500 ms it finishes the activity with RESULT_OK.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.sen.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

class SenIdPostDataSuccess(private val activity: NFCActivity) {
    operator fun invoke(): Boolean {

        activity.postProgress(++activity.progress)
        // Returns postDelayed's result, which is true when the task was queued on the main looper.
        return Handler(Looper.getMainLooper()).postDelayed({
            showSuccess(activity)
        }, 400)
    }

    companion object {

        private fun finishWithResult(activity: NFCActivity) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        private fun showSuccess(activity: NFCActivity) {
            activity.binding.progressView.visibility = View.GONE
            activity.binding.successView.visibility = View.VISIBLE
            activity.binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)
            (activity.binding.doneImageView.drawable as GifDrawable).start()

            Handler(Looper.getMainLooper()).postDelayed({
                finishWithResult(activity)
            }, 2500)
        }
    }
}
