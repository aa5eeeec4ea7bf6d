package io.talbevo.sdk.core.view.custom

import android.os.CountDownTimer
import android.widget.TextView
import app.identity.R

/**
 * A timer that replaces the message of a [CustomProgressDialog] with a hold-on text after 15 seconds.
 *
 * @property textView: The [TextView] that displays the message.
 * @property dialog: The [CustomProgressDialog] the message is shown in.
 */
class ProgressTimer(
    private val textView: TextView,
    private val dialog: CustomProgressDialog
) :
    CountDownTimer(15000, 1000) {

    /**
     * Runs once, 15000 ms after start; the 1000 ms ticks do nothing.
     */
    override fun onFinish() {
        textView.text = dialog.getString(R.string.uq_status_title_hold_on)
    }

    override fun onTick(millisUntilFinished: Long) {
    }
}
