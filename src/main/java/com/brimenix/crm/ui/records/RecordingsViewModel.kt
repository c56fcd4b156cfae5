/*
 * Exposes the recording list and a loading flag as state that Compose can observe. refresh() fills
 * them from RecordingRepository inside viewModelScope, so the load is cancelled together with the
 * view model.
 */
package com.brimenix.crm.ui.records

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brimenix.crm.record.RecordingInfo
import com.brimenix.crm.record.RecordingRepository
import kotlinx.coroutines.launch

class RecordingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts empty, and each refresh replaces the whole list rather than editing it in place.
     */
    var items by mutableStateOf<List<RecordingInfo>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set

    fun refresh() {
        viewModelScope.launch {
            loading = true
            items = RecordingRepository.list(getApplication())
            loading = false
        }
    }
}
