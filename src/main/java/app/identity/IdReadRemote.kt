package app.identity

class IdReadRemote(private val networkRequestManager: NetworkRequestManager) {
    /**
     * Null parts are dropped, so any subset of the seven parts may be sent; the header goes out
     * unchanged as Authorization.
     */
    suspend fun sendRequest(
        header: String,
        part1: MultipartFile?,
        part2: MultipartFile?,
        part3: MultipartFile?,
        part4: MultipartFile?,
        part5: MultipartFile?,
        part6: MultipartFile?,
        part7: MultipartFile?
    ) = networkRequestManager.makeMultipartRequest(
        "api/v2/read/omn/id",
        mapOf("Authorization" to header),
        null,
        listOfNotNull(part1, part2, part3, part4, part5, part6, part7),
        Unit::class.java
    )
}
