/*
 * Passes each reader progress value to the activity, storing it and lighting the matching bar.
 */
package io.talbevo.sdk.reader.sau.id.view

import kotlinx.coroutines.CoroutineScope

class ProgressCallback(
    scope: CoroutineScope,
    private val activity: NFCActivity,
) : Function1<Int, Unit> {

    override fun invoke(progress: Int) {
        activity.progress = progress
        activity.updateProgressBar(progress)
    }
}
