/*
 * Ends an NFCActivity on success after the data was posted. The progress counter is incremented
 * and drawn, and 400 ms later the done view and its GIF animation are shown. Another 2500 ms after
 * that, the activity finishes with RESULT_OK. Both delays are posted to the main looper, so these
 * UI steps run on the main thread in that order.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.sau.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

    /**
     * Runs after data has been posted successfully.
     * Advances the progress and shows the done animation before finishing.
     */
    internal class SauIdPostDataSuccess(private val activity: NFCActivity) {
        /**
         * Returns the result of postDelayed, which is false when the runnable could not be queued,
         * for example because the looper is quitting.
         */
        operator fun invoke(): Boolean {
            activity.updateProgressBar(++activity.progress)
            return Handler(Looper.getMainLooper()).postDelayed({ showDoneAndScheduleFinish(activity) }, 400)
        }
        companion object {
            fun showDoneAndScheduleFinish(activity: NFCActivity) {
                activity.binding.progressView.visibility = View.GONE
                activity.binding.successView.visibility = View.VISIBLE
                // The GifDrawable cast below relies on this resource being decoded as a GIF
                // drawable.
                activity.binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)

                // Play Done Animation
                val drawable = activity.binding.doneImageView.drawable
                (drawable as GifDrawable).start()

                // Schedule finish after animation
                Handler(Looper.getMainLooper()).postDelayed(
                    { finishWithResultOk(activity) },
                    2500
                )
            }

            private fun finishWithResultOk(activity: NFCActivity) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
    }
    }
