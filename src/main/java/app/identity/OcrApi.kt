/*
 * Declares one suspending upload call that takes a token and eight nullable multipart parts.
 */
package app.identity

interface OcrApi {
    suspend fun recognize(
        token: String,
        documentType: MultipartFile?,
        frontImage: MultipartFile?,
        rearImage: MultipartFile?,
        fallback: MultipartFile?,
        imageType: MultipartFile?,
        signatureImage: MultipartFile?,
        portraitImage: MultipartFile?,
        isConfirmed: MultipartFile?,
    )
}
