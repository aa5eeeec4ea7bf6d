package app.identity

data class EventAnalytics(
    @c6.c_2("category") val category: String,
    @c6.c_2("event") val event: String,
    @c6.c_2("status") val status: String,
    @c6.c_2("page") val page: String?,
    @c6.c_2("statusCode") val statusCode: String?,
    @c6.c_2("statusMessage") val statusMessage: String?,
    @c6.c_2("documentType") val documentType: String?,
    @c6.c_2("@timestamp") val timestamp: String
)
