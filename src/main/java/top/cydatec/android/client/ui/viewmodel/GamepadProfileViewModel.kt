/*
 * Exposes the connected device's gamepad profiles as a StateFlow and forwards create, delete,
 * rename and apply requests to the repository, each in a viewModelScope coroutine. The device key
 * (platform, VID, PID) comes from CommonBluetoothManager and is read once at construction to
 * filter the list. It is read again on each create call. None of the mutating methods writes
 * _profiles, so the list changes only when the repository flow emits. Failures are logged rather
 * than thrown to the caller.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadProfile
import top.cydatec.android.client.data.repositories.GamepadProfileRepository

/**
 * Profile state management ViewModel
 */
@HiltViewModel
class GamepadProfileViewModel @Inject constructor(
    application: Application,
    private val repository: GamepadProfileRepository
) : AndroidViewModel(application) {
    
    companion object {
        private const val TAG = "GamepadProfileVM"
    }
    
    /**
     * Written only by the collector in loadProfiles, so it stays empty until the repository's
     * first emission.
     */
    private val _profiles = MutableStateFlow<List<GamepadProfile>>(emptyList())
    val profiles: StateFlow<List<GamepadProfile>> = _profiles.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds the id being applied while applyProfileToDevice runs and null otherwise.
     */
    private val _applyingProfileId = MutableStateFlow<String?>(null)
    val applyingProfileId: StateFlow<String?> = _applyingProfileId.asStateFlow()
    
    init {
        loadProfiles()
    }
    
    /**
     * Get current device info
     * Returns: (platform, vid, pid)
     */
    private fun getDeviceInfo(): Triple<String, String, String> {
        // Each part falls back on its own: with a known platform but null deviceInfo, the result
        // is (platform name, "1000", "2000"); with neither, it is ("JOYMI", "1000", "2000").
        val deviceInfo = CommonBluetoothManager.deviceInfoState.value
        val platform = CommonBluetoothManager.currentPlatform
        
        return Triple(
            platform?.name ?: "JOYMI",
            deviceInfo?.vid ?: "1000",
            deviceInfo?.pid ?: "2000"
        )
    }
    
    /**
     * Load all profiles for current device (filtered by platform, VID, PID)
     */
    private fun loadProfiles() {
        // Called only from init, so the filter is fixed at construction and later device changes
        // do not refilter this collection.
        val (platform, vid, pid) = getDeviceInfo()
        viewModelScope.launch {
            // collect keeps running for as long as the flow does, so this coroutine lasts until
            // viewModelScope is cancelled.
            repository.getProfilesByDevice(platform, vid, pid).collect { profileList ->
                _profiles.value = profileList
            }
        }
    }
    
    /**
     * Create new profile
     * @param onSuccess Called after the profile is created
     */
    fun createProfile(name: String, onSuccess: () -> Unit = {}) {
        // Tags the new profile with the current device key, so it shows up in profiles only if
        // that key matches the one read at load time.
        val (platform, vid, pid) = getDeviceInfo()
        
        viewModelScope.launch {
            try {
                repository.createProfile(name, platform, vid, pid)
                Log.i(TAG, "Profile created: $name")
                // Runs only if the repository call returns without throwing; on failure the error
                // is only logged.
                onSuccess()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to create profile: ${e.message}", e)
            }
        }
    }
    
    /**
     * Delete profile
     */
    fun deleteProfile(profile: GamepadProfile) {
        viewModelScope.launch {
            try {
                // Errors are logged and not passed back to the UI.
                repository.deleteProfile(profile)
                Log.i(TAG, "Profile deleted: ${profile.name}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete profile: ${e.message}", e)
            }
        }
    }
    
    /**
     * Rename profile
     */
    fun renameProfile(id: String, newName: String) {
        viewModelScope.launch {
            try {
                repository.renameProfile(id, newName)
                Log.i(TAG, "Profile renamed: $id -> $newName")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to rename profile: ${e.message}", e)
            }
        }
    }
    
    /**
     * Apply profile data to device
     * @param profileId The profile ID to apply
     * @param onResult Callback with success status
     */
    fun applyProfileToDevice(profileId: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                _applyingProfileId.value = profileId
                val success = repository.applyProfileToDevice(profileId)
                // The success flag is the repository's result; the exception path below reports
                // false instead.
                onResult(success)
                Log.i(TAG, "Apply profile to device result: $success")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to apply profile: ${e.message}", e)
                onResult(false)
            } finally {
                // Runs in finally, so the marker clears after success, a false result or an
                // exception.
                _applyingProfileId.value = null
            }
        }
    }
}
