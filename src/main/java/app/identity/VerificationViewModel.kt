/*
 * Holds a lookup use case built on the given network manager, with LiveData for an optional
 * message and separate state and event Status values.
 */
package app.identity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VerificationViewModel(networkRequestManager: NetworkRequestManager) : ViewModel() {
    val repository = LookupUseCase(IdLookupRepository(networkRequestManager))
    val messageData: MutableLiveData<String?> = MutableLiveData()
    val stateData: MutableLiveData<Status> = MutableLiveData()
    val eventData: MutableLiveData<Status> = MutableLiveData()
}
