/*
 * Passes the reader's integer progress to NFCActivity, which stores it and updates the bars on the
 * UI thread.
 */
package io.talbevo.sdk.reader.qat.id.view

import kotlinx.coroutines.CoroutineScope

class ProgressCallback(
    scope: CoroutineScope,
    private val activity: NFCActivity
) : (Int) -> Unit {
    override fun invoke(newProgress: Int) {
        activity.progress = newProgress
        activity.updateProgress(newProgress)
    }
}
