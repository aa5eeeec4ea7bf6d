/*
 * Timer task that closes the analyzer's dialog and clears messageShowing, so frame processing
 * resumes.
 */
package app.identity

import java.util.TimerTask

/**
 * Task to dismiss the dialog.
 */
internal class DismissTask(private val analyzer: ScannerAnalyzer) : TimerTask() {
    override fun run() {
        analyzer.dialog?.dismiss()
        analyzer.messageShowing = false
    }
}
