/*
 * Extensions on NFCActivity that finish a successful read. They advance the progress view, swap it
 * for an animated done GIF 400 ms later, and return RESULT_OK and finish 2500 ms after that, about
 * 2.9 s in all.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.gha.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

fun NFCActivity.showDoneAnimation() {
    binding.progressView.visibility = View.GONE
    binding.successView.visibility = View.VISIBLE
    binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)
    (binding.doneImageView.drawable as GifDrawable).run {
        start()
    }
    Handler(Looper.getMainLooper()).postDelayed({
        finishWithResult()
    }, 2500L)
}

fun NFCActivity.finishWithResult() {
    setResult(Activity.RESULT_OK)
    finish()
}

fun NFCActivity.startDoneSequence(): Boolean {
    showProgress(++progress)
    // Returns postDelayed's result, which is true when the runnable was queued on the main looper.
    return Handler(Looper.getMainLooper()).postDelayed(
        { showDoneAnimation() },
        400L
    )
}
