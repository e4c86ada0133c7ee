package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.BluetoothConnectionException
import top.cydatec.android.client.data.repositories.GamepadProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository

@HiltViewModel
class JoyMiGamepadSettingsViewModel @Inject constructor(
    application: Application,
    private val productRepository: ProductRepository,
    private val profileRepository: GamepadProfileRepository,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /** 当前配置文件 ID，null 表示从设备加载 */
    private var _profileId: String? = null

    /**
     * Each state holds its default value until the matching load replaces it.
     */
    private val _keyUIState = MutableStateFlow(KeySettingState())
    val keyUIState = _keyUIState.asStateFlow()

    private val _keyboardUIState = MutableStateFlow(KeyboardSettingState())
    val keyboardUIState = _keyboardUIState.asStateFlow()

    private val _mouseUIState = MutableStateFlow(MouseSettingState())
    val mouseUIState = _mouseUIState.asStateFlow()

    private val _mediaKeyUIState = MutableStateFlow(MediaKeySettingState())
    val mediaKeyUIState = _mediaKeyUIState.asStateFlow()

    private val _touchUIState = MutableStateFlow(TouchSettingState())
    val touchUIState = _touchUIState.asStateFlow()

    private val _otherUIState = MutableStateFlow(JoyMiOtherSettingState())
    val otherUIState = _otherUIState.asStateFlow()

    /** 当前本地配置名称 */
    private val _profileName = MutableStateFlow<String?>(null)
    val profileName = _profileName.asStateFlow()

    /** 是否为本地配置模式 */
    val isLocalMode: Boolean get() = _profileId != null

    init {
        val pid = savedStateHandle.get<String>("profileId")
        // A missing id and the literal "device" both mean device mode, so isLocalMode is false
        // only for these two cases.
        _profileId = if (pid == null || pid == "device") null else pid
        if (_profileId != null) {
            // Profile mode reads only key positions before the profile settings; the per-category
            // loads used in device mode are skipped.
            viewModelScope.launch {
                loadKeyPositions()
                loadSettingsFromProfile(_profileId!!)
                addConfigChangedListener()
            }
        } else {
            loadSettings()
        }
    }

    /** 从设备加载所有设置 */
    private fun loadSettings() {
        viewModelScope.launch {
            try {
                loadKeyPositions()
                // Each load finishes before the next starts, with six 200 ms pauses between them,
                // about 1.2 s of waiting in total.
                delay(200)
                loadKeyChangeSettings()
                delay(200)
                loadKeyboardSettings()
                delay(200)
                loadMouseSettings()
                delay(200)
                loadMediaKeySettings()
                delay(200)
                loadTouchSettings()
                delay(200)
                loadOtherSettings()
                addConfigChangedListener()
            } catch (e: BluetoothConnectionException) {
                Log.w("GamepadSettings", "Bluetooth disconnected during settings load: ${e.message}")
            }
        }
    }

    /**
     * 设置本地配置文件模式，并从该配置文件加载设置。
     * 覆盖从 SavedStateHandle 读取的 profileId。
     */
    fun setLocalProfileMode(profileId: String) {
        // isLocalMode turns true at once, before the launched profile load has finished.
        _profileId = profileId
        viewModelScope.launch {
            loadKeyPositions()
            loadSettingsFromProfile(profileId)
            addConfigChangedListener()
        }
    }

}
