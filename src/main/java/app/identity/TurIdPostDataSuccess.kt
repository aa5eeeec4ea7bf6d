/*
 * Runs the NFC activity's closing sequence. It bumps and shows progress, then after 400 ms swaps
 * to the success view and starts the done GIF, then after a further 2500 ms finishes with
 * RESULT_OK.
 */
package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.tur.id.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

internal fun NFCActivity.startDoneSequence(): Boolean {
    progressValue++
    updateProgress(progressValue)

    // Returns whether the delayed task was queued on the main looper.
    return Handler(Looper.getMainLooper()).postDelayed({
        showDoneAnimation()
    }, 400)
}

private fun NFCActivity.showDoneAnimation() {
    binding.progressView.visibility = View.GONE
    binding.successView.visibility = View.VISIBLE
    binding.doneImageView.setImageResource(R.raw.uq_core_animation_done)
    (binding.doneImageView.drawable as GifDrawable).start()
    Handler(Looper.getMainLooper()).postDelayed({
        closeWithSuccess()
    }, 2500)
}

private fun NFCActivity.closeWithSuccess() {
    setResult(Activity.RESULT_OK)
    finish()
}
