package app.identity

import java.util.TimerTask

/**
 * run executes on the Timer's thread, not the main thread. It only clears the controller's
 * showingMessage flag.
 */
class CooldownResetTask(private val controller: FaceScanAnalyzer) : TimerTask() {
    override fun run() {
        this.controller.showingMessage = false
    }
}
