/*
 * Hands the shared NetworkRequestManager to a new VerificationViewModel on each create call,
 * ignoring modelClass and casting unchecked.
 */
package app.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class VerificationViewModelFactory(private val networkRequestManager: NetworkRequestManager) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return VerificationViewModel(networkRequestManager) as T
    }
}
