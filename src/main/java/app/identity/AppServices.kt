/*
 * Creates the app-wide service objects from an application context; the init block assigns them in
 * dependency order.
 */
package app.identity

import android.content.Context

class AppServices(applicationContext: Context) {

    val preferencesStore: PreferencesStore
    val networkRequestManager: NetworkRequestManager
    val networkRequestHolder: NetworkRequestHolder
    val traceRecorder: TraceRecorder

    init {
        preferencesStore = PreferencesStore(
            applicationContext.getSharedPreferences(
                "talbevo_preferences",
                Context.MODE_PRIVATE
            )
        )
        // Runs after preferencesStore is assigned, since the manager receives that store; the
        // holder below likewise needs this manager.
        networkRequestManager = NetworkRequestManager(applicationContext, preferencesStore)
        networkRequestHolder = NetworkRequestHolder(networkRequestManager)
        traceRecorder = TraceRecorder()
    }
}
