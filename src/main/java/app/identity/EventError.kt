package app.identity

import com.google.gson.annotations.SerializedName

/**
 * Error details attached to an event.
 */
data class EventError(
    @SerializedName("errorMessage")
    val errorMessage: String,

    @SerializedName("stackTrace")
    val stackTrace: String
)
