/*
 * Stores each progress step the passport reader reports on NFCActivity and shows it on its bars.
 */
package io.talbevo.sdk.reader.passport.view

import kotlinx.coroutines.CoroutineScope

internal class ProgressCallback(scope: CoroutineScope, private val activity: NFCActivity):
    Function1<Int, Unit> {
    override fun invoke(current: Int) {
        activity.progress = current
        activity.showProgress(current)
    }

}
