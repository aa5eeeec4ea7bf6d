package app.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ScannerOutputViewModelFactory(
    private val networkRequestManager: NetworkRequestManager,
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so every request gets a ScannerOutputViewModel built with the same
     * networkRequestManager.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ScannerOutputViewModel(networkRequestManager) as T
    }
}
