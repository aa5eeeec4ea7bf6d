/*
 * Runs after OMN ID data is posted successfully. It advances the activity's progress counter, then
 * after 400 ms swaps the progress view for the success view and plays the done GIF. After a
 * further 2500 ms it sets RESULT_OK and finishes the activity.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.omn.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

class OmnIdPostDataSuccess(private val activity: NFCActivity) {
    fun handle(): Boolean {
        activity.progress++
        activity.updateProgress(activity.progress)
        val handler = Handler(Looper.getMainLooper())
        // Returns postDelayed's result, which is true when the runnable was queued on the main
        // looper.
        return handler.postDelayed({ showDoneAnimation(activity) }, 400)
    }

    companion object {
        fun showDoneAnimation(activity: NFCActivity) {
            val binding = activity.binding
            binding.progressView.visibility = View.GONE
            binding.successView.visibility = View.VISIBLE
            binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)

            val drawableDone = binding.doneImageView.drawable as GifDrawable

            drawableDone.start()
            Handler(Looper.getMainLooper()).postDelayed({ finishWithOk(activity) }, 2500)
        }

        fun finishWithOk(activity: NFCActivity) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
