package app.identity

class SenIdReadRequest(private val networkRequestManager: NetworkRequestManager) : SenIdReadDataSource {

    override suspend fun readDataGroups(
        accessToken: String,
        dg11: ParamType,
        dg12: ParamType,
        dg14: ParamType,
        dg5: ParamType,
        dg6: ParamType,
        sod: ParamType
    ) : Unit {

        // The data groups go only as multipart parts in this order; the token is sent unchanged as
        // the Authorization header.
        val response = networkRequestManager.makeRequest(
            endPoint = "api/v2/read/sen/id",
            header = mapOf("Authorization" to accessToken),
            body = null,
            multipart = listOf(dg11, dg12, dg14, dg5, dg6, sod),
            Unit::class.java
        )
        return response
    }
}
