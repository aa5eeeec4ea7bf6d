/*
 * Gives ViewModelProvider a BackgroundCheckViewModel built from the given use case, whatever class
 * is requested.
 */
package app.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(private val useCase: RepositoryUseCase) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BackgroundCheckViewModel(useCase) as T
    }
}
