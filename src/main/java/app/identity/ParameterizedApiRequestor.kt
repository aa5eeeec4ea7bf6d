/*
 * Suspending contract that sends seven non-null multipart parts to one endpoint and returns an
 * untyped result.
 */
package app.identity

public interface ParameterizedApiRequestor {
    public suspend fun sendRequest(endpoint: String, part1: MultipartFile, part2: MultipartFile, part3: MultipartFile, part4: MultipartFile, part5: MultipartFile, part6: MultipartFile, part7: MultipartFile): Any?
}
