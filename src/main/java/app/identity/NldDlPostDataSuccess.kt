/*
 * Success ending chained on the main looper: after 400 ms the progress view is swapped for the
 * success view, and the activity finishes 2500 ms after that.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.nld.dl.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

/**
 * Sets the progress to 100, shows the completion animation, then finishes the activity with a successful result.
 */
class NldDlPostDataSuccess(private val activity: NFCActivity) {

    fun advanceProgress(): Boolean {
        activity.postProgress(100)

        val handler = Handler(Looper.getMainLooper())
        // True when the delayed runnable was queued; the runnable keeps the activity referenced
        // until it runs.
        return handler.postDelayed(
            { showCompleteAnimation(activity) },
            ANIMATION_DELAY_MS
        )
    }

    companion object {
        private const val ANIMATION_DELAY_MS = 400L
        private const val ANIMATION_FINISH_DELAY_MS = 2500L

        fun showCompleteAnimation(activity: NFCActivity) {
            activity.binding.progressView.visibility = View.GONE
            activity.binding.successView.visibility = View.VISIBLE
            // The cast below needs this resource to decode as a GifDrawable, otherwise it throws
            // ClassCastException.
            activity.binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)

            (activity.binding.doneImageView.drawable as GifDrawable).start()

            Handler(Looper.getMainLooper()).postDelayed(
                { finishWithSuccess(activity) },
                ANIMATION_FINISH_DELAY_MS
            )
        }

        /**
         * Public so callers can end with RESULT_OK directly and skip the animation.
         */
        fun finishWithSuccess(activity: NFCActivity) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
