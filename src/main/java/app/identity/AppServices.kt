package app.identity

import android.content.Context

class AppServices(applicationContext: Context) {

    val preferenceStore: PreferencesStore
    val resourceStore: NetworkRequestManager
    val readerSession: NetworkRequestHolder
    val telemetry: TraceRecorder

    /**
     * Order matters: the request manager needs the preference store, and the holder needs the
     * manager.
     */
    init {
        preferenceStore = PreferencesStore(
            applicationContext.getSharedPreferences(
                "talbevo_preferences",
                Context.MODE_PRIVATE
            )
        )
        resourceStore = NetworkRequestManager(applicationContext, preferenceStore)
        readerSession = NetworkRequestHolder(resourceStore)
        telemetry = TraceRecorder()
    }
}
