/*
 * Ends a successful read on an NFCActivity in three steps on the main looper. It bumps the
 * progress, shows a done animation after 400 ms, and finishes the activity with RESULT_OK 2500 ms
 * later.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.qat.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

class QatIdPostDataSuccess(private val activity: NFCActivity) {

    fun run(): Boolean {
        activity.updateProgress(++activity.progress)
        // Returns the result of postDelayed, which is true when the callback was queued.
        return Handler(Looper.getMainLooper()).postDelayed(
            { showDoneAnimation(activity) },
            400
        )
    }

    companion object {
        private fun showDoneAnimation(activity: NFCActivity) {
            activity.binding.run {
                progressView.visibility = View.GONE
                successView.visibility = View.VISIBLE
                doneImageView.setImageResource(R.raw.uq_core_animation_done)
                (doneImageView.drawable as GifDrawable).start()
            }
            Handler(Looper.getMainLooper()).postDelayed(
                { finishWithResult(activity) },
                2500
            )
        }

        private fun finishWithResult(activity: NFCActivity) {
            activity.run {
                // The result is set before finish so that the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
