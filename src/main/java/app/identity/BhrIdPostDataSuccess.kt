/*
 * Runs the BHR success sequence on the main thread, all through the one NFCActivity it is given.
 * run bumps the activity's progress counter and shows it, then 400 ms later showSuccessAnimation
 * swaps the progress view for the success view and starts the done GIF. After another 2500 ms,
 * finishWithSuccess sets RESULT_OK and closes the activity.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.bhr.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

/**
 * Success path of the BHR `postData`: advances the progress, then shows the
 * done animation and finishes the activity.
 */
class BhrIdPostDataSuccess(private val activity: NFCActivity) {
    fun run(): Boolean {
        activity.progress++
        activity.showProgressOnUiThread(activity.progress)

        // postDelayed returns false if the main looper is exiting, and in that case the animation
        // and finish never run.
        return Handler(Looper.getMainLooper()).postDelayed({ showSuccessAnimation(activity) }, 400L)
    }

    companion object {
        fun showSuccessAnimation(activity: NFCActivity) {
            activity.binding.progressView.visibility = View.GONE
            activity.binding.successView.visibility = View.VISIBLE
            activity.binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)
            (activity.binding.doneImageView.drawable as GifDrawable).start()

            Handler(Looper.getMainLooper()).postDelayed({ finishWithSuccess(activity) }, 2500L)
        }

        fun finishWithSuccess(activity: NFCActivity) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
