/*
 * Declares a suspend upload of an API key with a signature file and five data-group files.
 */
package app.identity

interface PassportDataSource {

    suspend fun request(
        apiKey: String,
        signature: MultipartFile,
        dataGroupOne: MultipartFile,
        dataGroupTwo: MultipartFile,
        dataGroupEleven: MultipartFile,
        dataGroupTwelve: MultipartFile,
        dataGroupFifteen: MultipartFile
    )

}
