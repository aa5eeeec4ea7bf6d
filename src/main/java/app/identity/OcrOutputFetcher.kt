package app.identity

import java.io.File

/**
 * Uploads the front and rear images for OCR and reports the outcome only through the view model's
 * LiveData, never by return value.
 */
class OcrOutputFetcher(
    private val scanViewModel: ScannerOutputViewModel,
    private val token: String,
    private val documentType: String,
    private val frontImage: File?,
    private val rearImage: File?,
    private val useFallback: Boolean,
    private val maxAttempts: Int
) {
    suspend fun fetch() {
        try {
            // A null image is left out of the upload rather than sent empty; a blank file name
            // falls back to a fixed name per field.
            val result = scanViewModel.uploadUseCase.scannerRepository.getOcrOutput(
                token,
                mapOf("documentType" to documentType),
                listOfNotNull(
                    frontImage?.let {
                        MultipartFile(
                            field = "frontImage",
                            filename = if (it.name.isNotBlank()) it.name else "frontImage.jpg",
                            content = it.readBytes(),
                            contentType = scanViewModel.getMimeType(it)
                        )
                    },
                    rearImage?.let {
                        // The rear image goes under the field name "backImage", not "rearImage".
                        MultipartFile(
                            field = "backImage",
                            filename = if (it.name.isNotBlank()) it.name else "backImage.jpg",
                            content = it.readBytes(),
                            contentType = scanViewModel.getMimeType(it)
                        )
                    }
                ),
                useFallback,
                maxAttempts
            )
            // postValue lets this run off the main thread; the result is posted before the DONE
            // status.
            scanViewModel.resultLiveData.postValue(result)
            scanViewModel.errorLiveData.postValue(Status(LoadState.DONE, null))
        } catch (e: Exception) {
            e.message
            // Any Exception, including a failed file read, becomes an ERROR status and leaves the
            // result LiveData unchanged.
            scanViewModel.errorLiveData.postValue(Status(LoadState.ERROR, e))
        }
    }
}
