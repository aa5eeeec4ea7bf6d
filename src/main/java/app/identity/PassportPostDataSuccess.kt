package app.identity

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import io.talbevo.sdk.reader.passport.view.NFCActivity
import pl.droidsonroids.gif.GifDrawable

internal fun startDoneSequence(activity: NFCActivity) {
    // progress is incremented before it is shown. The done animation follows 400 ms later on the
    // main looper.
    activity.showProgress(++activity.progress)

    Handler(Looper.getMainLooper()).postDelayed({
        showResultAnimation(activity)
    }, 400)
}

private fun showResultAnimation(activity: NFCActivity) {
    activity.binding.progressView.visibility = View.GONE
    activity.binding.successView.visibility = View.VISIBLE

    val gifImageDone = activity.binding.doneImageView
    gifImageDone.setImageResource(R.raw.uq_core_animation_done)
    // The cast requires the resource to decode as a GifDrawable, otherwise it throws
    // ClassCastException.
    val resultLogoDrawable = gifImageDone.drawable as GifDrawable
    resultLogoDrawable.start()

    // Finishes with RESULT_OK 2500 ms after the animation starts.
    Handler(Looper.getMainLooper()).postDelayed({
        resultIsSuccess(activity)
    }, 2500)
}

private fun resultIsSuccess(activity: NFCActivity) {
    activity.setResult(Activity.RESULT_OK)
    activity.finish()
}
