/*
 * Holds an OCR upload use case and two LiveData values, one for results and one for status.
 * fetchOcrOutput passes this view model and its arguments to an OcrOutputFetcher, which does the
 * request.
 */
package app.identity

import android.webkit.MimeTypeMap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File

class ScannerOutputViewModel(networkRequestManager: NetworkRequestManager) : ViewModel() {

    val uploadUseCase = ScannerUseCase(ScanRepository(networkRequestManager))
    val resultLiveData = MutableLiveData<OcrOutput>()
    val statusLiveData = MutableLiveData<Status>()

    /**
     * Sends the images for OCR; the outcome arrives through resultLiveData and statusLiveData.
     */
    suspend fun fetchOcrOutput(token: String, documentType: String, frontImage: File?, rearImage: File?, disableExpiryValidation: Boolean, minimumAge: Int) =
        OcrOutputFetcher(this, token, documentType, frontImage, rearImage, disableExpiryValidation, minimumAge).fetch()

    /**
     * Derives the MIME type from the file's extension, so photo.png gives image/png, while a
     * missing or unknown extension, or a thrown error, gives image/jpeg.
     */
    fun getMimeType(file: File): String {
        try {
            val extension = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath)
            if (!extension.isNullOrBlank()) {
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (!type.isNullOrBlank()) return type
            }
        } catch (e: Exception) {
            // A failing lookup falls back to image/jpeg below.
        }
        return "image/jpeg"
    }
}
