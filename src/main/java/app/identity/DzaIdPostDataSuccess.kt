/*
 * Drives the success ending of the NFC activity as two timed steps on the main looper.
 * advanceProgress bumps the activity's progress and schedules showDoneAnimation, which swaps
 * progress for success views, starts the done animation and schedules finishWithSuccess. With the
 * constants below, the activity closes with RESULT_OK about 2900 ms after advanceProgress.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.dza.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

class DzaIdPostDataSuccess(private val activity: NFCActivity) {

    fun advanceProgress(): Boolean {
        activity.progress++
        activity.updateProgress(activity.progress)

        val handler = Handler(Looper.getMainLooper())
        // Returns postDelayed's result, true when the runnable was queued; the runnable keeps a
        // reference to the activity until it runs.
        return handler.postDelayed(
            { showDoneAnimation(activity) },
            ANIMATION_DELAY_MS
        )
    }

    companion object {
        fun showDoneAnimation(activity: NFCActivity) {
            activity.binding.progressView.visibility = View.GONE
            activity.binding.successView.visibility = View.VISIBLE
            // The cast below needs this resource to load as a GifDrawable; any other drawable type
            // throws ClassCastException.
            activity.binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)
            (activity.binding.doneImageView.drawable as GifDrawable).start()

            Handler(Looper.getMainLooper()).postDelayed(
                { finishWithSuccess(activity) },
                ANIMATION_FINISH_DELAY_MS
            )
        }

        fun finishWithSuccess(activity: NFCActivity) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        internal const val ANIMATION_DELAY_MS = 400L
        internal const val ANIMATION_FINISH_DELAY_MS = 2500L
    }
}
