package app.identity

import android.webkit.MimeTypeMap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File

class ScannerOutputViewModel(networkRequestManager: NetworkRequestManager) : ViewModel() {

    private val uploadUseCase = ScannerUseCase(ScanRepository(networkRequestManager))
    val resultLiveData = MutableLiveData<OcrOutput>()
    val errorLiveData = MutableLiveData<Status>()

    /**
     * Resolves the type from the file extension, so photo.png gives image/png. A blank, unknown or
     * failing lookup falls back to image/jpeg.
     */
    private fun getMimeType(file: File): String {
        try {
            val extension = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath)
            if (!extension.isNullOrBlank()) {
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                if (!type.isNullOrBlank()) return type
            }
        } catch (e: Exception) {
            e.message
        }
        return "image/jpeg"
    }
}
