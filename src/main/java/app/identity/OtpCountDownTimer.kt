/*
 * Drives the OTP fragment's countdown display, ticking once per second for the given duration.
 * Each tick writes the remaining time as mm:ss into the fragment's format string. On finish it
 * hides the countdown. It then either cancels the activity with a too-many-attempts error, once
 * retryCount has reached resendLimit, or shows the expired text and the resend view.
 */
package app.identity

import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import io.talbevo.sdk.lookup.view.LookupOTPFragment

internal class OtpCountDownTimer(
    millis: Long,
    private val fragment: LookupOTPFragment
) : CountDownTimer(millis, 1000L) {

    override fun onFinish() {
        fragment.binding.timeRemaining.visibility = View.GONE
        // The post-increment compares the old count, so with resendLimit 2 the third expiry (old
        // count 2) ends the session.
        if (fragment.retryCount++ >= fragment.resendLimit) {
            val intent = Intent()
            val error = ErrorStatus.SESSION_INVALIDATED_OTP_TOO_MANY_ATTEMPTS
            intent.putExtra("key_error", error)
            intent.putExtra("key_error_message", fragment.getString(error.errorMessageRes))
            fragment.activity?.setResult(Activity.RESULT_CANCELED, intent)
            fragment.activity?.finish()
        } else {
            fragment.binding.timeRemaining.text = fragment.getString(fragment.timeRemainingTextRes)
            fragment.binding.expiredText.text = fragment.getString(fragment.timeExpiredTextRes)
            fragment.binding.resendView.visibility = View.VISIBLE
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        val minutes = millisUntilFinished / 60_000
        // Example: 125000 ms gives 2 minutes and 5 seconds, shown as 02:05.
        val seconds = millisUntilFinished % 60_000 / 1000
        val timeLeft = String.format("%02d:%02d", minutes, seconds)
        fragment.binding.timeRemaining.text = String.format(
            fragment.getString(fragment.timeRemainingTextRes), timeLeft
        )
    }
}
