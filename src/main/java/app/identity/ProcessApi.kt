package app.identity

interface ProcessApi {
    /**
     * Every field except token is passed as a ParamType.
     */
    suspend fun submit(
        token: String,
        redactFace: ParamType,
        file: ParamType,
        location: ParamType,
        metaData: ParamType,
        clientIP: ParamType,
        country: ParamType
    ): Any
}
