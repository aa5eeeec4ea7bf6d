/*
 * Builds a LookupViewModel around the shared NetworkRequestManager.
 */
package app.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class LookupViewModelFactory(
    private val networkRequestManager: NetworkRequestManager
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never checked, so asking for another ViewModel type fails with
        // ClassCastException where the result is used.
        return LookupViewModel(
            networkRequestManager
        ) as T

    }
}
