/*
 * Builds its own lookup use case over the given network manager and exposes the result text and
 * status as LiveData for the UI.
 */
package app.identity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class LookupViewModel(networkRequestManager: NetworkRequestManager): ViewModel() {

    val lookupUseCase = LookupUseCase(IdLookupRepository(networkRequestManager))

    val lookupResult = MutableLiveData<String>()
    val lookupStatus = MutableLiveData<Status>()

}
