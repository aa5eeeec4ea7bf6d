/*
 * Uploads a document's front and rear images for OCR and reports through the view model's
 * LiveData. fetch turns each present file into a multipart part and sends the parts with the
 * document type, expiry flag and minimum age. It then posts the result, followed by a DONE status.
 * On failure it posts an ERROR status that carries the exception.
 */
package app.identity

import java.io.File
import kotlinx.coroutines.CancellationException

class OcrOutputFetcher(
    private val scanViewModel: ScannerOutputViewModel,
    private val token: String,
    private val documentType: String,
    private val frontImage: File?,
    private val rearImage: File?,
    private val disableExpiryValidation: Boolean,
    private val minimumAge: Int
) {
    suspend fun fetch() {
        try {
            val result = scanViewModel.uploadUseCase.scannerRepository.extractOcrDocData(
                token,
                mapOf("documentType" to documentType),
                listOfNotNull(
                    frontImage?.let {
                        MultipartFile(
                            fieldName = "frontImage",
                            fileName = if (it.name.isNotBlank()) it.name else "frontImage.jpg",
                            file = it.readBytes(),
                            contentType = scanViewModel.getMimeType(it)
                        )
                    },
                    rearImage?.let {
                        MultipartFile(
                            fieldName = "backImage",
                            fileName = if (it.name.isNotBlank()) it.name else "backImage.jpg",
                            file = it.readBytes(),
                            contentType = scanViewModel.getMimeType(it)
                        )
                    }
                ),
                disableExpiryValidation,
                minimumAge
            )
            scanViewModel.resultLiveData.postValue(result)
            scanViewModel.statusLiveData.postValue(Status(OcrStatus.DONE, null))
        } catch (e: Exception) {
            // A cancelled upload ends as cancelled, not as an ERROR.
            if (e is CancellationException) throw e
            // Any other Exception, including a failed file read, becomes an ERROR status and leaves
            // the result LiveData unchanged.
            scanViewModel.statusLiveData.postValue(Status(OcrStatus.ERROR, e))
        }
    }
}
