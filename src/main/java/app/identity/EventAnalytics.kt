/*
 * Holds one analytics event for Gson, with each property serialized under the name given in its
 * SerializedName annotation.
 */
package app.identity

import com.google.gson.annotations.SerializedName

data class EventAnalytics(
    @SerializedName("category") val category: String,
    @SerializedName("event") val event: String,
    @SerializedName("status") val status: String,
    @SerializedName("page") val page: String?,
    @SerializedName("statusCode") val statusCode: String?,
    @SerializedName("statusMessage") val statusMessage: String?,
    @SerializedName("documentType") val documentType: String?,
    @SerializedName("@timestamp") val timestamp: String
)
