package app.identity

class IdReadRemote(private val networkRequestManager: NetworkRequestManager) {
    /**
     * Null parts are dropped, so any subset of the seven parts may be sent; the token goes out
     * unchanged as Authorization.
     */
    suspend fun sendRequest(
        token: String,
        dg1: MultipartFile?,
        dg2: MultipartFile?,
        dg4: MultipartFile?,
        dg6: MultipartFile?,
        dg10: MultipartFile?,
        dg11: MultipartFile?,
        dg13: MultipartFile?
    ) = networkRequestManager.makeMultipartRequest(
        "api/v2/read/omn/id",
        mapOf("Authorization" to token),
        null,
        listOfNotNull(dg1, dg2, dg4, dg6, dg10, dg11, dg13),
        Unit::class.java
    )
}
