/*
 * Runs a one-shot countdown that calls onTimeout once the duration elapses, and supports pausing
 * and resuming. Pause records the whole seconds elapsed since the last start, and the next start
 * subtracts them from the remaining seconds.
 */
package app.identity

import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class TimeoutTimer constructor(
        private val durationSeconds: Long,
        private val onTimeout: () -> Unit,
) {

    //region Fields
    private var remainingSeconds: Long = durationSeconds
    private var elapsedSeconds: Long = 0
    private var timer: Timer? = null
    private var lastStart: Date? = null
    private var paused: Boolean = false
    //region Public Methods

    fun start() {
        val durationSeconds: Long
        // After the first start, each restart subtracts the seconds counted at the last pause; for
        // example, a 30-second timer paused after 12 seconds restarts with 18.
        if (lastStart != null) {
            durationSeconds = this.remainingSeconds - elapsedSeconds
            remainingSeconds = durationSeconds
            lastStart = Date()
        } else {
            durationSeconds = this.durationSeconds
            lastStart = Date()
        }

        val durationMilliseconds = 1000L * durationSeconds
        // A zero or negative remainder schedules nothing, so onTimeout is not called.
        if (durationMilliseconds <= 0) {
            return
        }

        timer?.cancel()

        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Setting the remainder to zero makes later resume calls return early.
                    remainingSeconds = 0
                    cancelTimer()

                    onTimeout.invoke()
                }
            }, durationMilliseconds)
        }
    }

    fun pause() {
        if (paused) {
            return
        }
        elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(Date().time - lastStart!!.time)
        timer?.cancel()
        paused = true
    }

    fun resume() {
        if (remainingSeconds == 0L)
            return
        if (!paused)
            return
        paused = false
        start()
    }

    fun cancelTimer() {
        timer?.cancel()
    }
    //endregion
}
