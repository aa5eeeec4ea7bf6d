package app.identity

import com.google.gson.Gson

object SharedInstances {
    /**
     * One Gson is created on first access and shared process-wide.
     */
    val instance: Gson = Gson()
}
