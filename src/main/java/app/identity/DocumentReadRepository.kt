package app.identity

class DocumentReadRepository(
    private val networkRequestManager: NetworkRequestManager,
) : ProcessApi {
    /**
     * The parts are sent in list order. The token goes into the Authorization header exactly as
     * given.
     */
    override suspend fun submit(
        token: String,
        frontSideMultipart: MultipartFile,
        backSideMultipart: MultipartFile,
        sod: MultipartFile,
        pages: MultipartFile,
        tags: MultipartFile,
        securityData: MultipartFile,
    ) = networkRequestManager.makeMultipartRequest(
        "api/v2/read/dza/id",
        mapOf("Authorization" to token),
        null,
        listOf(frontSideMultipart, backSideMultipart, sod, pages, tags, securityData),
        Unit::class.java,
    )
}
