package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiTouchConfig

/**
 * JoyMi Gamepad Settings ViewModel
 * 
 * Manages gamepad settings including:
 * - Media key configuration
 * - Touch settings
 * 
 */
class JoyMiGamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null means no profile is selected, so applying writes straight to the device.
     */
    private var _profileId: String? = null

    private val _mediaKeyUIState = MutableStateFlow(MediaKeySettingState())

    private val _touchUIState = MutableStateFlow(TouchSettingState())

    /**
     * Load media key settings
     */
    private suspend fun loadMediaKeySettings() {
        try {
            val configs = JoyMiManager.getMediaKeyConfig()
            Log.d("JoyMiGamepadVM", "Loaded media key configs: ${configs.size} items")
            configs.forEach { config ->
                Log.d("JoyMiGamepadVM", "Media key config: key=${config.key}, cs=${config.cs}")
            }
            
            // On duplicate keys the last config wins. Keys outside validGamepadKeys are dropped,
            // and missing ones get cs 0, so the list always follows validGamepadKeys order.
            val configMap = configs.associateBy { it.key }
            val allConfigs = JoyMiManager.validGamepadKeys.map { key ->
                configMap[key] ?: JoyMiMediaKeyConfig(key, 0)
            }
            
            Log.d("JoyMiGamepadVM", "Complete media key configs: ${allConfigs.size} items")
            
            // Both lists start equal, so nothing is pending right after a load.
            _mediaKeyUIState.update {
                it.copy(
                    keyChangeList = allConfigs,
                    savedList = allConfigs
                )
            }
            
            Log.i("JoyMiGamepadVM", "Media key settings loaded successfully")
        } catch (e: Exception) {
            Log.e("JoyMiGamepadVM", "Error loading media key settings: ${e.message}", e)
            // On any load error every key falls back to cs 0 instead of leaving the previous
            // state.
            val defaultConfigs = JoyMiManager.validGamepadKeys.map { key ->
                JoyMiMediaKeyConfig(key, 0)
            }
            _mediaKeyUIState.update {
                it.copy(
                    keyChangeList = defaultConfigs,
                    savedList = defaultConfigs
                )
            }
        }
    }
    
    /**
     * Apply media key settings to device
     */
    fun applyMediaKeySettings() {
        viewModelScope.launch {
            try {
                val profileId = _profileId
                // With a profile selected, settings are only saved to that profile and nothing is
                // sent to the device.
                if (profileId != null) {
                    saveAllConfigsToProfile(profileId)
                    _mediaKeyUIState.update { it.copy(savedList = it.keyChangeList, dirty = false) }
                    Log.i("JoyMiGamepadVM", "Media key settings saved to local profile")
                } else {
                    val keyChangeList = _mediaKeyUIState.value.keyChangeList
                    Log.d("JoyMiGamepadVM", "Applying media key settings: ${keyChangeList.size} configs")
                    keyChangeList.forEach { config ->
                        Log.d("JoyMiGamepadVM", "Media key config: key=${config.key}, cs=${config.cs}")
                    }
                    
                    // When the write fails, savedList and dirty stay unchanged, so the edits
                    // remain pending and can be applied again.
                    val success = JoyMiManager.setMediaKeyConfig(keyChangeList)
                    
                    if (success) {
                        Log.i("JoyMiGamepadVM", "Media key settings applied successfully")
                        _mediaKeyUIState.update { it.copy(savedList = it.keyChangeList, dirty = false) }
                    } else {
                        Log.e("JoyMiGamepadVM", "Failed to apply media key settings")
                    }
                }
            } catch (e: Exception) {
                Log.e("JoyMiGamepadVM", "Error applying media key settings: ${e.message}", e)
            }
        }
    }
    
    /**
     * Reset media key settings to default
     */
    fun resetMediaKeySettings() {
        viewModelScope.launch {
            try {
                val defaultConfigs = JoyMiManager.validGamepadKeys.map { key ->
                    JoyMiMediaKeyConfig(key, 0)
                }
                
                Log.d("JoyMiGamepadVM", "Resetting media key settings to default")
                
                _mediaKeyUIState.update {
                    it.copy(
                        keyChangeList = defaultConfigs,
                        dirty = true
                    )
                }
                
                // applyMediaKeySettings starts its own coroutine, so it reads keyChangeList after
                // the update above; it also clears dirty once the save succeeds.
                applyMediaKeySettings()
            } catch (e: Exception) {
                Log.e("JoyMiGamepadVM", "Error resetting media key settings: ${e.message}", e)
            }
        }
    }
    
    /**
     * Update a single media key configuration in UI state
     * @param keyValue Joystick key code
     * @param hidConsumerKey HID Consumer Key to map to this key
     */
    fun updateMediaKeyConfig(keyValue: Int, hidConsumerKey: HidConsumerKey?) {
        viewModelScope.launch {
            _mediaKeyUIState.update { state ->
                val updatedList = state.keyChangeList.toMutableList()
                // An unknown key is appended rather than ignored, and a null hidConsumerKey stores
                // 0, the same as a reset. Dirty is not set here.
                val index = updatedList.indexOfFirst { it.key == keyValue }
                if (index >= 0) {
                    updatedList[index] = JoyMiMediaKeyConfig(keyValue, hidConsumerKey?.usageId ?: 0)
                } else {
                    updatedList.add(JoyMiMediaKeyConfig(keyValue, hidConsumerKey?.usageId ?: 0))
                }
                state.copy(keyChangeList = updatedList)
            }
        }
    }

    /**
     * Load touch settings
     */
    private suspend fun loadTouchSettings() {

        try {
            val configs = JoyMiManager.getTouchConfig()
            Log.d("JoyMiGamepadVM", "Loaded touch configs: ${configs.size} items")
            configs.forEach { config ->
                Log.d("JoyMiGamepadVM", "Touch config: key=${config.key}, x=${config.x}, y=${config.y}")
            }
            
            val configMap = configs.associateBy { it.key }
            // As with media keys, missing touch keys are filled with a default at x = 0, y = 0.
            val allConfigs = JoyMiManager.validTouchGamepadKeys.map { key ->
                configMap[key] ?: JoyMiTouchConfig(key, 14, x = 0, y = 0)
            }
            
            _touchUIState.update { it.copy(touchList = allConfigs, savedTouchList = allConfigs) }
            Log.i("JoyMiGamepadVM", "Touch settings loaded successfully")
        } catch (e: Exception) {
            Log.e("JoyMiGamepadVM", "Error loading touch settings: ${e.message}", e)
            // Unlike media keys, a failed touch load leaves both lists empty instead of filling
            // defaults.
            _touchUIState.update { it.copy(touchList = emptyList(), savedTouchList = emptyList()) }
        }
    }
}
