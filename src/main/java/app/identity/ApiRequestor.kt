/*
 * Suspending contract that sends six multipart parts to one endpoint and returns an untyped
 * result.
 */
package app.identity

public interface ApiRequestor {
    public suspend fun sendRequest(endpoint: String, part1: MultipartFile, part2: MultipartFile, part3: MultipartFile, part4: MultipartFile, part5: MultipartFile, part6: MultipartFile): Any?
}
