/*
 * Holds the editable gamepad settings for one screen as six state flows (key remap, keyboard,
 * mouse, media key, touch and sleep/other settings) and moves them between the device, a stored
 * profile and the UI. Construction picks the source: a profileId from SavedStateHandle other than
 * "device" loads from the profile repository, otherwise each category is read from JoyMiManager in
 * turn, and either path then registers the change collectors once. Each list category keeps a
 * pending keyChangeList beside an originalKeyList of the last loaded or applied values, and the
 * update methods change only the pending side. Apply methods branch on _profileId: with a profile
 * they persist every category through saveAllConfigsToProfile, without one they write only their
 * own category to the device, and on success they mark the pending values as applied. Reset
 * methods fill defaults and then call the matching apply, which launches its own coroutine after
 * the state update has finished.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.BluetoothConnectionException
import top.cydatec.android.client.data.repositories.GamepadProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.JoyMiGamepadConfig
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiSleepConfig

// This file shows one part of the view model class: the touch and other-settings
// actions that load, apply, update and reset the gamepad configuration state.
// Members used here but declared elsewhere in the class:
//   private suspend fun saveAllConfigsToProfile(profileId: String)
/**
 * JoyMi 手柄设置界面ViewModel
 * 管理键位设置相关的状态和业务逻辑：键位配置、键盘映射、鼠标映射、媒体键映射、触屏映射、其他设置
 * This file is an excerpt of a larger view model. It holds the keyboard and mouse
 * settings handling: resetting each set to defaults, editing single entries,
 * loading mouse configs and applying or saving them.
 *
 * Members used here but declared elsewhere in the class:
 *   private suspend fun saveAllConfigsToProfile(profileId: String)
 *   fun applyKeyboardSettings()
 * JoyMi Gamepad Settings ViewModel
 * 
 * Manages gamepad settings including:
 * - Media key configuration
 * - Touch settings
 * 
 */
@HiltViewModel
class JoyMiGamepadSettingsViewModel @Inject constructor(
    application: Application,
    private val productRepository: ProductRepository,
    private val profileRepository: GamepadProfileRepository,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {
    /** 当前配置文件 ID，null 表示从设备加载 */
    private var _profileId: String? = null

    /** 当前正在进行的设置加载任务 */
    private var loadJob: Job? = null

    /** 配置变更监听器是否已注册 */
    private var configListenersAdded = false

    /**
     * Pending key remaps are (source key, mapped key) pairs in keyChangeList, and originalKeyList
     * holds the last loaded or applied pairs. The flow is internal so code in the same module can
     * write it, while the UI reads the read-only keyUIState.
     */
    internal val _keyUIState = MutableStateFlow(KeySettingState())

    val keyUIState = _keyUIState.asStateFlow()

    /**
     * Keyboard rows, one JoyMiKeyboardConfig per valid key after a load, each with fn and a kb
     * list.
     */
    internal val _keyboardUIState = MutableStateFlow(KeyboardSettingState())

    val keyboardUIState = _keyboardUIState.asStateFlow()

    /**
     * Mouse rows, one JoyMiMouseConfig per valid key after a successful load; a failed load leaves
     * both lists empty.
     */
    internal val _mouseUIState = MutableStateFlow(MouseSettingState())

    val mouseUIState = _mouseUIState.asStateFlow()

    /**
     * Media key rows, each holding a consumer usage value in cs, where 0 is the value used for
     * unmapped keys.
     */
    internal val _mediaKeyUIState = MutableStateFlow(MediaKeySettingState())

    val mediaKeyUIState = _mediaKeyUIState.asStateFlow()

    /**
     * Touch rows, keyed by validTouchGamepadKeys rather than by the general valid key list.
     */
    internal val _touchUIState = MutableStateFlow(TouchSettingState())

    val touchUIState = _touchUIState.asStateFlow()

    /**
     * Sleep/other settings, kept as otherSettings and originalOtherSettings together with the
     * device's never-shutdown support flag.
     */
    internal val _otherUIState = MutableStateFlow(JoyMiOtherSettingState())

    val otherUIState = _otherUIState.asStateFlow()

    /** 当前本地配置名称 */
    private val _profileName = MutableStateFlow<String?>(null)

    /**
     * Stays null in device mode; it is set only when loadSettingsFromProfile finds the profile.
     */
    val profileName = _profileName.asStateFlow()

    /** 是否为本地配置模式 */
    val isLocalMode: Boolean get() = _profileId != null

    init {
        // A missing entry and the literal "device" both mean device mode, so _profileId stays null
        // and isLocalMode is false.
        val pid = savedStateHandle.get<String>("profileId")
        _profileId = if (pid == null || pid == "device") null else pid
        if (_profileId != null) {
            // Positions, then profile values, then collectors run in one coroutine so they happen
            // in that order; the job is kept so setLocalProfileMode can cancel it.
            loadJob = viewModelScope.launch {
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
        // The job is kept in loadJob so a later setLocalProfileMode can cancel it before loading a
        // profile.
        loadJob = viewModelScope.launch {
            try {
                loadKeyPositions()
                // Successive device reads are spaced 200 ms apart. Each loader writes both the
                // original and the pending list of its category.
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
                // Reached only if nothing above throws. loadKeyChangeSettings has no catch of its
                // own, so a BluetoothConnectionException there skips the later loads and the
                // listener registration, while the other loaders catch their own exceptions.
                addConfigChangedListener()
            } catch (e: BluetoothConnectionException) {
                // Only BluetoothConnectionException is caught here; any other exception escapes
                // this coroutine.
                Log.w("GamepadSettings", "Bluetooth disconnected during settings load: ${e.message}")
            }
        }
    }

    /**
     * 设置本地配置文件模式，并从该配置文件加载设置。
     * 覆盖从 SavedStateHandle 读取的 profileId。
     */
    fun setLocalProfileMode(profileId: String) {
        // Set before the reload starts, so apply calls made in the meantime already take the
        // profile path.
        _profileId = profileId
        val previousLoad = loadJob
        loadJob = viewModelScope.launch {
            // Waits until the previous load has fully finished, so a device or profile load
            // already in flight cannot write state after this load begins.
            previousLoad?.cancelAndJoin()
            loadKeyPositions()
            loadSettingsFromProfile(profileId)
            // Returns at once if the collectors were already registered by an earlier load.
            addConfigChangedListener()
        }
    }

    private suspend fun loadSettingsFromProfile(profileId: String) {
        // An unknown profileId leaves profileName and every state flow untouched.
        val profile = profileRepository.getProfileById(profileId) ?: return

        // Update profile name
        _profileName.value = profile.name

        // Load KeySetting
        val allGamepadConfigs = profileRepository.parseGamepadConfigs(profile.gamepadConfigJson)
        // associateBy keeps the last entry when a key appears more than once in the stored JSON.
        val configMap = allGamepadConfigs.associateBy { it.key }

        // One pair per valid key that JoyMiSDKAdapter can convert. For example, if the stored
        // config for key A has gp = B, the pair is (A, B); with no stored config, or a gp the
        // adapter cannot convert, it is (A, A).
        val keySettingList = JoyMiManager.validGamepadKeys.mapNotNull { gamepadKeyValue ->
            JoyMiSDKAdapter.convertToGamepadKey(gamepadKeyValue)?.let { key ->
                val config = configMap[gamepadKeyValue]
                val currentKey = config?.let {
                    JoyMiSDKAdapter.convertToGamepadKey(it.gp)
                } ?: key
                Pair(key, currentKey)
            }
        }

        // Both lists get the same content, so the pending list starts equal to the original.
        _keyUIState.value = _keyUIState.value.copy(
            keyChangeList = keySettingList,
            originalKeyList = keySettingList
        )

        // Load KeyboardSetting
        val keyboardConfigs = profileRepository.parseKeyboardConfigs(profile.keyboardConfigJson)
        // The result always has one entry per validGamepadKeys element, in that order. Keys
        // without a stored entry get fn 0 and kb [0, 0], and stored entries for keys outside that
        // list are dropped.
        val keyboardList = if (keyboardConfigs.isEmpty()) {
            JoyMiManager.validGamepadKeys.map { key ->
                JoyMiKeyboardConfig(key, 0, listOf(0, 0))
            }
        } else {
            val keyboardConfigMap = keyboardConfigs.associateBy { it.key }
            JoyMiManager.validGamepadKeys.map { key ->
                keyboardConfigMap[key] ?: JoyMiKeyboardConfig(key, 0, listOf(0, 0))
            }
        }
        _keyboardUIState.update { it.copy(originalKeyList = keyboardList, keyChangeList = keyboardList) }

        // Load MouseSetting
        val mouseConfigs = profileRepository.parseMouseConfigs(profile.mouseConfigJson)
        // Same shape as the keyboard list: each valid key gets its stored entry, or a config whose
        // remaining four fields are 0.
        val mouseList = if (mouseConfigs.isEmpty()) {
            JoyMiManager.validGamepadKeys.map { key ->
                JoyMiMouseConfig(key, 0, 0, 0, 0)
            }
        } else {
            val mouseConfigMap = mouseConfigs.associateBy { it.key }
            JoyMiManager.validGamepadKeys.map { key ->
                mouseConfigMap[key] ?: JoyMiMouseConfig(key, 0, 0, 0, 0)
            }
        }
        _mouseUIState.update { it.copy(originalKeyList = mouseList, keyChangeList = mouseList) }

        // Load MediaKeySetting
        val mediaKeyConfigs = profileRepository.parseMediaKeyConfigs(profile.mediaKeyConfigJson)
        // Each valid key gets its stored media config, or one with cs 0.
        val mediaKeyList = if (mediaKeyConfigs.isEmpty()) {
            JoyMiManager.validGamepadKeys.map { key ->
                JoyMiMediaKeyConfig(key, 0)
            }
        } else {
            val mediaKeyConfigMap = mediaKeyConfigs.associateBy { it.key }
            JoyMiManager.validGamepadKeys.map { key ->
                mediaKeyConfigMap[key]
                    ?: JoyMiMediaKeyConfig(key, 0)
            }
        }
        _mediaKeyUIState.update { it.copy(originalKeyList = mediaKeyList, keyChangeList = mediaKeyList) }

        // Load TouchSetting
        val touchConfigs = profileRepository.parseTouchConfigs(profile.touchConfigJson)
        // Touch rows follow validTouchGamepadKeys, a separate key set from validGamepadKeys.
        val validTouchKeys = JoyMiManager.validTouchGamepadKeys
        val touchList = if (touchConfigs.isEmpty()) {
            // Defaults here pass 14 as the second argument and null for the next four fields,
            // followed by 0 and 0.
            validTouchKeys.map { key ->
                JoyMiTouchConfig(key, 14, null, null, null, null, 0, 0)
            }
        } else {
            val touchConfigMap = touchConfigs.associateBy { it.key }
            validTouchKeys.map { key ->
                touchConfigMap[key]
                    ?: JoyMiTouchConfig(key, 14, null, null, null, null, 0, 0)
            }
        }
        _touchUIState.update { it.copy(originalKeyList = touchList, keyChangeList = touchList) }

        // Load SleepSetting; device info is needed to know whether never-shutdown is supported.
        val sleepConfig = profileRepository.parseSleepConfig(profile.sleepConfigJson) ?: return
        // Runs before supportsNeverShutdown is queried. A null sleep config has already returned
        // above, which leaves the other-settings state as it was.
        JoyMiManager.ensureDeviceInfoLoaded()
        val supportsNever = JoyMiManager.supportsNeverShutdown()
        // The stored config is normalized with the device's never-shutdown flag before it becomes
        // both the current and the original value.
        val normalizedConfig = sleepConfig.normalized(supportsNever)
        _otherUIState.update {
            it.copy(
                supportsNeverShutdown = supportsNever,
                otherSettings = normalizedConfig,
                originalOtherSettings = normalizedConfig
            )
        }
    }

    fun applyAllToDevice(onComplete: () -> Unit) {
        // Does nothing in device mode, without calling onComplete.
        val profileId = _profileId ?: return
        viewModelScope.launch {
            try {
                saveAllConfigsToProfile(profileId)
                // Saves the current state to the profile first, then asks the repository to push
                // that profile to the device.
                val success = profileRepository.applyProfileToDevice(profileId)
                if (success) {
                    Log.i("JoyMiGamepadVM", "All configs applied to device")
                }
                // onComplete runs on success, on a false result (which is not logged) and, in the
                // catch below, after an exception alike.
                onComplete()
            } catch (e: Exception) {
                Log.e("JoyMiGamepadVM", "Error applying all to device: ${e.message}", e)
                onComplete()
            }
        }
    }

    /**
     * 保存 ViewModel 中所有配置状态到持久化 Profile。
     */
    private suspend fun saveAllConfigsToProfile(profileId: String) {
        // Key 配置: 从 UI 状态转换为 JoyMiGamepadConfig
        val gamepadConfigs = _keyUIState.value.keyChangeList.mapNotNull { (sourceKey, targetKey) ->
            val sdkKey1 = JoyMiSDKAdapter.convertToSdkKeyValue(sourceKey)
            // A source key with no SDK value is dropped. A target with no SDK value falls back to
            // the source, so the stored entry maps the key to itself.
            val sdkKey2 = JoyMiSDKAdapter.convertToSdkKeyValue(targetKey)
            if (sdkKey1 != null) {
                JoyMiGamepadConfig(sdkKey1, sdkKey2 ?: sdkKey1)
            } else null
        }
        // Categories are saved one after another; if a later save throws, the earlier ones stay
        // written.
        profileRepository.saveGamepadConfig(profileId, gamepadConfigs)

        // Only the pending keyChangeList of each category is persisted, never originalKeyList.
        profileRepository.saveKeyboardConfig(profileId, _keyboardUIState.value.keyChangeList)
        profileRepository.saveMouseConfig(profileId, _mouseUIState.value.keyChangeList)
        profileRepository.saveMediaKeyConfig(profileId, _mediaKeyUIState.value.keyChangeList)
        profileRepository.saveTouchConfig(profileId, _touchUIState.value.keyChangeList)
        // 其他配置复用 saveSleepConfig
        profileRepository.saveSleepConfig(profileId, _otherUIState.value.otherSettings)
    }

    // ========== Init ==========

    /**
     * 添加配置变更监听器
     */
    private fun addConfigChangedListener() {
        // The flag limits registration to once per view model, although init, loadSettings and
        // setLocalProfileMode can each reach this call.
        if (configListenersAdded) return
        configListenersAdded = true
        // Each collector runs in its own coroutine until viewModelScope is cancelled. Collecting a
        // StateFlow delivers its current value first, then later changes.
        viewModelScope.launch {
            _keyUIState.collect(KeySettingChangeCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _keyboardUIState.collect(KeyboardSettingChangeCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _mouseUIState.collect(MouseSettingChangeCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _mediaKeyUIState.collect(MediaKeySettingChangeCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _touchUIState.collect(TouchSettingChangeCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _otherUIState.collect(JoyMiOtherSettingChangeCollector(this@JoyMiGamepadSettingsViewModel))
        }
    }

    // ========== 键位设置 ==========

    /**
     * 加载键位位置
     */
    private fun loadKeyPositions() {
        // Without device info in deviceInfoState nothing changes, and keyPositions keep their
        // previous values.
        CommonBluetoothManager.deviceInfoState.value?.let {
            // The same positions are copied into every list category; the other-settings state has
            // none.
            val positions = productRepository.getGamepadKeyLayerPosition(it.pid, it.vid)
            _keyUIState.update { state -> state.copy(keyPositions = positions) }
            _keyboardUIState.update { state -> state.copy(keyPositions = positions) }
            _mouseUIState.update { state -> state.copy(keyPositions = positions) }
            _mediaKeyUIState.update { state -> state.copy(keyPositions = positions) }
            _touchUIState.update { state -> state.copy(keyPositions = positions) }
        }
    }

    /**
     * 加载键位变更配置
     */
    @Throws(BluetoothConnectionException::class)
    private suspend fun loadKeyChangeSettings() {
        // A device pid of "2001" reads the "gp" config; any other pid, or no device info at all,
        // reads "xinput".
        val mode =
            if (JoyMiManager.deviceInfoState.value?.pid == "2001") "gp" else "xinput"
        val gamepadConfig = JoyMiManager.getGamepadConfig(mode)
        val gamepadConfigMap = gamepadConfig.associateBy { it.key }

        // Valid keys the adapter cannot convert are skipped, and unmapped or unconvertible targets
        // map a key to itself.
        val keyChangeList = JoyMiManager.validGamepadKeys.mapNotNull { keyCode ->
            val originalKey = JoyMiSDKAdapter.convertToGamepadKey(keyCode) ?: return@mapNotNull null
            val mappedKey = gamepadConfigMap[keyCode]?.let { config ->
                JoyMiSDKAdapter.convertToGamepadKey(config.gp)
            } ?: originalKey
            Pair(originalKey, mappedKey)
        }
        _keyUIState.value = _keyUIState.value.copy(
            originalKeyList = keyChangeList,
            keyChangeList = keyChangeList
        )
    }

    /**
     * 更新按键绑定值
     */
    fun updateKeyBindingValue(beforeKey: GamepadKey, afterKey: GamepadKey) {
        viewModelScope.launch {
            // The lookup matches on the source key only. For example, [(A, A), (B, B)] with
            // beforeKey B and afterKey X yields [(A, A), (B, X)], and an unknown beforeKey leaves
            // the list content unchanged.
            _keyUIState.update {
                val newKeyChangeList = it.keyChangeList.toMutableList()
                // indexOf lands on the same slot that find returned, because find yields the first
                // pair with this source key.
                it.keyChangeList.find { pair ->
                    pair.first == beforeKey
                }?.let { pair ->
                    newKeyChangeList[it.keyChangeList.indexOf(pair)] =
                        Pair(beforeKey, afterKey)
                }
                it.copy(keyChangeList = newKeyChangeList)
            }
        }
    }

    /**
     * In profile mode this saves every category, not just keys, yet marks only the key state as
     * applied.
     */
    fun applyKeySettings() {
        viewModelScope.launch {
            try {
                val profileId = _profileId

                if (profileId != null) {
                    // 编辑模式：保存所有配置到本地
                    saveAllConfigsToProfile(profileId)

                    _keyUIState.update { it.copy(originalKeyList = it.keyChangeList) }
                    Log.i("JoyMiGamepadVM", "Key settings saved to local profile")
                } else {
                    // 正常模式：直接应用到设备
                    val finalConfigs = mutableListOf<JoyMiGamepadConfig>()

                    // Same conversion as saveAllConfigsToProfile: unconvertible sources are
                    // dropped and unconvertible targets are replaced by the source.
                    for ((from, to) in _keyUIState.value.keyChangeList) {
                        val fromSDK = JoyMiSDKAdapter.convertToSdkKeyValue(from)
                        val toSDK = JoyMiSDKAdapter.convertToSdkKeyValue(to)

                        if (fromSDK != null) {
                            finalConfigs.add(
                                JoyMiGamepadConfig(key = fromSDK, gp = toSDK ?: fromSDK, null)
                            )
                        }
                    }

                    Log.d("JoyMiGamepadVM", "Applying key settings: ${finalConfigs.size} configs")
                    for (config in finalConfigs) {
                        Log.d("JoyMiGamepadVM", "Config: key=${config.key}, gp=${config.gp}")
                    }

                    val currentDevice = JoyMiManager.deviceInfoState.value
                    val isBluetooth = currentDevice?.pid == "2001"

                    // pid "2001" writes once in "gp" mode. Otherwise the list is written as
                    // "xinput", then after 300 ms as "dinput", and both writes must report
                    // success. The second write still runs if the first failed.
                    val success = if (isBluetooth) {
                        JoyMiManager.setGamepadConfig(finalConfigs, "gp")
                    } else {
                        val ok1 = JoyMiManager.setGamepadConfig(finalConfigs, "xinput")
                        // sleep 300ms
                        delay(300)
                        val ok2 = JoyMiManager.setGamepadConfig(finalConfigs, "dinput")
                        ok1 && ok2
                    }

                    // On failure or exception originalKeyList is left alone, so the edits stay
                    // pending for another attempt.
                    if (success) {
                        Log.i("JoyMiGamepadVM", "Key settings applied successfully")
                        _keyUIState.update { it.copy(originalKeyList = it.keyChangeList) }
                    } else {
                        Log.e("JoyMiGamepadVM", "Failed to apply key settings")
                    }
                }
            } catch (e: Exception) {
                Log.e("JoyMiGamepadVM", "Error applying key settings: ${e.message}", e)
            }
        }
    }

    fun resetKeySettings() {
        viewModelScope.launch {
            // The defaults come from originalKeyList's source keys, each mapped to itself. For
            // example, [(A, B), (C, C)] becomes [(A, A), (C, C)].
            val originalMap = keyUIState.value.originalKeyList

            // 创建重置列表
            val defaultList =
                originalMap.map { (key, _) ->
                    key to key  // value = key
                }

            // The update completes before applyKeySettings is called, and that call launches a new
            // coroutine that reads keyChangeList afresh, so it sends the reset list.
            _keyUIState.update {
                it.copy(keyChangeList = defaultList)
            }
            // 立即应用到设备
            applyKeySettings()

        }
    }

    private suspend fun loadKeyboardSettings() {
        try {
            // Reads from the device; the result is then padded out to the full valid key list.
            val configs = JoyMiManager.getKeyboardConfig()
            Log.d("JoyMiGamepadVM", "Loaded keyboard configs: ${configs.size} items")
            for (config in configs) {
                Log.d(
                    "JoyMiGamepadVM",
                    "Keyboard config: key=${config.key}, fn=${config.fn}, kb=${config.kb}"
                )
            }

            // 创建已定义按键的映射
            val definedMap = configs.associateBy { it.key }

            // 生成该设备所有有效的手柄按键
            val allValidKeys = JoyMiManager.getValidGamepadKeys()

            // For example, with valid keys [1, 2, 3] and a stored config only for 2, the list
            // becomes [default for 1, stored 2, default for 3].
            val completeConfigs = allValidKeys.map { keyCode ->
                definedMap[keyCode] ?: JoyMiKeyboardConfig(
                    key = keyCode,
                    fn = 0,
                    kb = listOf(0, 0)
                )
            }

            Log.d(
                "JoyMiGamepadVM",
                "Complete keyboard configs: ${completeConfigs.size} items (from ${configs.size} loaded)"
            )

            _keyboardUIState.update {
                it.copy(
                    keyChangeList = completeConfigs,
                    originalKeyList = completeConfigs
                )
            }
            Log.i("JoyMiGamepadVM", "Keyboard settings loaded successfully")
        } catch (e: Exception) {
            // On failure the category still gets one default row per valid key, with fn 0 and kb
            // [0, 0], rather than an empty list.
            Log.e("JoyMiGamepadVM", "Error loading keyboard settings: ${e.message}", e)

            // 即使加载异常，也生成该设备支持的所有按键的默认配置
            val allValidKeys = JoyMiManager.getValidGamepadKeys()
            val defaultConfigs = allValidKeys.map { keyCode ->
                JoyMiKeyboardConfig(key = keyCode, fn = 0, kb = listOf(0, 0))
            }

            _keyboardUIState.update {
                it.copy(
                    keyChangeList = defaultConfigs,
                    originalKeyList = defaultConfigs
                )
            }
        }
    }

    fun applyKeyboardSettings() {
        viewModelScope.launch {
            try {
                val profileId = _profileId

                // Profile mode persists every category through saveAllConfigsToProfile.
                if (profileId != null) {
                    // 编辑模式：保存所有配置到本地
                    saveAllConfigsToProfile(profileId)
                    // isLoading is cleared on the profile path and after device success, but not
                    // on failure or exception.
                    _keyboardUIState.update { it.copy(isLoading = false, originalKeyList = it.keyChangeList) }
                    Log.i("JoyMiGamepadVM", "Keyboard settings saved to local profile")
                } else {
                    // 正常模式：直接应用到设备
                    val configs = _keyboardUIState.value.keyChangeList
                    Log.d("JoyMiGamepadVM", "Applying keyboard settings: ${configs.size} configs")
                    for (config in configs) {
                        Log.d(
                            "JoyMiGamepadVM",
                            "Keyboard config: key=${config.key}, fn=${config.fn}, kb=${config.kb}"
                        )
                    }
                    // The whole pending list is written, including rows still at fn 0 and kb [0,
                    // 0].
                    val success = JoyMiManager.setKeyboardConfig(configs)

                    if (success) {
                        Log.i("JoyMiGamepadVM", "Keyboard settings applied successfully")
                        _keyboardUIState.update { it.copy(isLoading = false, originalKeyList = it.keyChangeList) }
                    } else {
                        Log.e("JoyMiGamepadVM", "Failed to apply keyboard settings")
                    }
                }
            } catch (e: Exception) {
                Log.e("JoyMiGamepadVM", "Error applying keyboard settings: ${e.message}", e)
            }
        }
    }

    companion object {
        /**
         * Carries the same text as the literal log tags used by the other methods.
         */
        private const val TAG = "JoyMiGamepadVM"
    }

    /**
     * 重置键盘设置到默认值
     */
    fun resetKeyboardSettings() {
        viewModelScope.launch {
            try {
                // Defaults are rebuilt from getValidGamepadKeys, not from the current list, so
                // rows appended through updateKeyboardConfig for other keys are dropped.
                val validKeys = JoyMiManager.getValidGamepadKeys()
                val defaultConfigs = validKeys.map { key ->
                    JoyMiKeyboardConfig(
                        key = key,
                        fn = 0,
                        kb = listOf(0, 0)
                    )
                }

                Log.d(TAG, "Resetting keyboard settings to default")

                // isDefault is set here. applyKeyboardSettings never changes it, so it stays true
                // after the save.
                _keyboardUIState.update { state ->
                    state.copy(
                        isDefault = true,
                        keyChangeList = defaultConfigs
                    )
                }

                // 自动保存默认设置
                applyKeyboardSettings()
            } catch (e: Exception) {
                Log.e(TAG, "Error resetting keyboard settings: ${e.message}", e)
            }
        }
    }

    /**
     * 更新键盘配置（UI层）
     */
    fun updateKeyboardConfig(keyValue: Int, fn: Int, kb: List<Int>) {
        viewModelScope.launch {
            _keyboardUIState.update { state ->
                val newList = state.keyChangeList.toMutableList()
                // Replaces the row with this key, or appends one at the end when the key is
                // absent, which makes the list longer than the valid key set.
                val keyIndex = newList.indexOfFirst { it.key == keyValue }
                val newConfig = JoyMiKeyboardConfig(key = keyValue, fn = fn, kb = kb)

                if (keyIndex >= 0) {
                    newList[keyIndex] = newConfig
                } else {
                    newList.add(newConfig)
                }

                state.copy(
                    keyChangeList = newList
                )
            }
        }
    }

    /**
     * 加载鼠标设置
     */
    private suspend fun loadMouseSettings() {
        try {
            val storedConfigs = JoyMiManager.getMouseConfig()
            Log.d(TAG, "Loaded mouse configs: ${storedConfigs.size} items")
            for (config in storedConfigs) {
                Log.d(
                    TAG,
                    "Mouse config: key=${config.key}, but=${config.but}, w=${config.w}, x=${config.x}, y=${config.y}"
                )
            }
            val storedConfigMap = storedConfigs.associateBy { it.key }
            val validKeys = JoyMiManager.getValidGamepadKeys()

            // Keys without a stored entry get but, w, x and y of 0, so the list lines up with
            // getValidGamepadKeys.
            val mouseConfigs = validKeys.map { key ->
                storedConfigMap[key] ?: JoyMiMouseConfig(
                    key = key,
                    but = 0,
                    w = 0,
                    x = 0,
                    y = 0
                )
            }

            _mouseUIState.update { state ->
                state.copy(
                    keyChangeList = mouseConfigs,
                    originalKeyList = mouseConfigs
                )
            }
            Log.i(TAG, "Mouse settings loaded successfully")
        } catch (e: Exception) {
            // Unlike keyboard loading, a failure here empties both lists instead of filling
            // defaults.
            Log.e(TAG, "Error loading mouse settings: ${e.message}", e)
            _mouseUIState.update { state ->
                state.copy(keyChangeList = emptyList(), originalKeyList = emptyList())
            }
        }
    }

    /**
     * 应用鼠标设置
     * 有本地配置档时保存到配置档，否则把 keyChangeList 写入设备
     */
    fun applyMouseSettings() {
        viewModelScope.launch {
            try {
                val profileId = _profileId
                // The profile path saves every category. Both paths set isDefault to false and
                // record the pending list as original once they succeed.
                if (profileId != null) {
                    saveAllConfigsToProfile(profileId)
                    _mouseUIState.update { state ->
                        state.copy(isDefault = false, originalKeyList = state.keyChangeList)
                    }
                    Log.i(TAG, "Mouse settings saved to local profile")
                } else {
                    val mouseConfigs = _mouseUIState.value.keyChangeList
                    Log.d(TAG, "Applying mouse settings: ${mouseConfigs.size} configs")
                    for (config in mouseConfigs) {
                        Log.d(
                            TAG,
                            "Mouse config: key=${config.key}, but=${config.but}, w=${config.w}, x=${config.x}, y=${config.y}"
                        )
                    }
                    // The whole keyChangeList is sent in its current order; on a false result the
                    // state is left unchanged.
                    if (JoyMiManager.setMouseConfig(mouseConfigs)) {
                        Log.i(TAG, "Mouse settings applied successfully")
                        _mouseUIState.update { state ->
                            state.copy(isDefault = false, originalKeyList = state.keyChangeList)
                        }
                    } else {
                        Log.e(TAG, "Failed to apply mouse settings")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error applying mouse settings: ${e.message}", e)
            }
        }
    }

    /**
     * 重置鼠标设置到默认值
     */
    fun resetMouseSettings() {
        viewModelScope.launch {
            try {
                val validKeys = JoyMiManager.getValidGamepadKeys()
                // Reset rows carry null for but, w, x and y, whereas loading fills zeros for keys
                // without a stored entry.
                val defaultConfigs = validKeys.map { key ->
                    JoyMiMouseConfig(
                        key = key,
                        but = null,
                        w = null,
                        x = null,
                        y = null
                    )
                }

                Log.d(TAG, "Resetting mouse settings to default")

                // isDefault becomes true, and applyMouseSettings turns it back to false once its
                // save or write succeeds.
                _mouseUIState.update { state ->
                    state.copy(
                        isDefault = true,
                        keyChangeList = defaultConfigs
                    )
                }

                // 自动保存默认设置
                applyMouseSettings()
            } catch (e: Exception) {
                Log.e(TAG, "Error resetting mouse settings: ${e.message}", e)
            }
        }
    }

    /**
     * 更新鼠标配置（UI层）
     */
    fun updateMouseConfig(keyValue: Int, mouseConfig: JoyMiMouseConfig) {
        viewModelScope.launch {
            _mouseUIState.update { state ->
                val newList = state.keyChangeList.toMutableList()
                val keyIndex = newList.indexOfFirst { it.key == keyValue }
                // copy(key = keyValue) forces the row's key to keyValue, whatever key the passed
                // config carried.
                val newConfig = mouseConfig.copy(key = keyValue)

                if (keyIndex >= 0) {
                    newList[keyIndex] = newConfig
                } else {
                    newList.add(newConfig)
                }

                state.copy(
                    keyChangeList = newList
                )
            }
        }
    }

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
            
            val configMap = configs.associateBy { it.key }
            // Uses the validGamepadKeys property, with cs 0 for keys without a stored entry.
            val allConfigs = JoyMiManager.validGamepadKeys.map { key ->
                configMap[key] ?: JoyMiMediaKeyConfig(key, 0)
            }
            
            Log.d("JoyMiGamepadVM", "Complete media key configs: ${allConfigs.size} items")
            
            _mediaKeyUIState.update {
                it.copy(
                    keyChangeList = allConfigs,
                    originalKeyList = allConfigs
                )
            }
            
            Log.i("JoyMiGamepadVM", "Media key settings loaded successfully")
        } catch (e: Exception) {
            // As in keyboard loading, a failure still fills one default row per valid key.
            Log.e("JoyMiGamepadVM", "Error loading media key settings: ${e.message}", e)
            val defaultConfigs = JoyMiManager.validGamepadKeys.map { key ->
                JoyMiMediaKeyConfig(key, 0)
            }
            _mediaKeyUIState.update {
                it.copy(
                    keyChangeList = defaultConfigs,
                    originalKeyList = defaultConfigs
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
                if (profileId != null) {
                    // The profile path saves every category and clears isKeyChanged, just as a
                    // successful device write does.
                    saveAllConfigsToProfile(profileId)
                    _mediaKeyUIState.update { it.copy(originalKeyList = it.keyChangeList, isKeyChanged = false) }
                    Log.i("JoyMiGamepadVM", "Media key settings saved to local profile")
                } else {
                    val keyChangeList = _mediaKeyUIState.value.keyChangeList
                    Log.d("JoyMiGamepadVM", "Applying media key settings: ${keyChangeList.size} configs")
                    keyChangeList.forEach { config ->
                        Log.d("JoyMiGamepadVM", "Media key config: key=${config.key}, cs=${config.cs}")
                    }
                    
                    // When the write fails, originalKeyList and isKeyChanged stay unchanged, so the edits
                    // remain pending and can be applied again.
                    val success = JoyMiManager.setMediaKeyConfig(keyChangeList)
                    
                    if (success) {
                        Log.i("JoyMiGamepadVM", "Media key settings applied successfully")
                        _mediaKeyUIState.update { it.copy(originalKeyList = it.keyChangeList, isKeyChanged = false) }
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
                // Defaults cover every valid key with cs 0 and are built from validGamepadKeys,
                // not from the current list.
                val defaultConfigs = JoyMiManager.validGamepadKeys.map { key ->
                    JoyMiMediaKeyConfig(key, 0)
                }
                
                Log.d("JoyMiGamepadVM", "Resetting media key settings to default")
                
                _mediaKeyUIState.update {
                    it.copy(
                        keyChangeList = defaultConfigs,
                        isKeyChanged = true
                    )
                }
                
                // applyMediaKeySettings starts its own coroutine, so it reads keyChangeList after
                // the update above; it also clears isKeyChanged once the save succeeds.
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
                // 0, the same as a reset. isKeyChanged is not set here.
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
            // Each valid touch key gets its stored config, or a default with 14 as the second
            // argument and x = 0, y = 0; the remaining fields take their constructor defaults.
            val allConfigs = JoyMiManager.validTouchGamepadKeys.map { key ->
                configMap[key] ?: JoyMiTouchConfig(key, 14, x = 0, y = 0)
            }
            
            _touchUIState.update { it.copy(keyChangeList = allConfigs, originalKeyList = allConfigs) }
            Log.i("JoyMiGamepadVM", "Touch settings loaded successfully")
        } catch (e: Exception) {
            Log.e("JoyMiGamepadVM", "Error loading touch settings: ${e.message}", e)
            // A failure empties both touch lists.
            _touchUIState.update { it.copy(keyChangeList = emptyList(), originalKeyList = emptyList()) }
        }
    }

    fun updateTouchConfigList(touchConfigs: List<JoyMiTouchConfig>) {
        viewModelScope.launch {
            // Only entries whose key is a valid touch key are kept, and the filtered list replaces
            // keyChangeList as a whole. For example, with valid keys {1, 2} and input rows for
            // keys 2 and 3, the result holds only key 2's row and none for key 1.
            val validKeys = JoyMiManager.getValidTouchGamepadKeys().toSet()
            _touchUIState.update { currentState -> // 直接使用 _touchUIState
                val filteredList = touchConfigs.filter { it.key in validKeys }
                currentState.copy(keyChangeList = filteredList)
            }
        }
    }

    //应用触屏设置到设备
    fun applyTouchSettings() {
        viewModelScope.launch {
            try {
                val profileId = _profileId
                // The profile path saves every category and returns before any device write.
                if (profileId != null) {
                    saveAllConfigsToProfile(profileId)
                    _touchUIState.update { it.copy(false, it.keyChangeList) }
                    Log.i(TAG, "Touch settings saved to local profile")
                    return@launch
                }
                // 从 _touchUIState 中获取当前要应用的配置
                val validKeys = JoyMiManager.getValidTouchGamepadKeys().toSet()
                val configsToApply = _touchUIState.value.keyChangeList.filter { it.key in validKeys }

                Log.d(TAG, "Applying touch settings: ${configsToApply.size} configs")
                configsToApply.forEach { config ->
                    Log.d(TAG, "Touch config: key=${config.key}, x=${config.x}, y=${config.y}")
                }

                if (JoyMiManager.setTouchConfig(configsToApply)) {
                    Log.i(TAG, "Touch settings applied successfully")
                    _touchUIState.update { // 直接使用 _touchUIState
                        // isKeyChanged 设为 false，并把当前列表记为已应用的列表
                        it.copy(false, it.keyChangeList)
                    }
                } else {
                    // On failure the state is left as is, so isKeyChanged and the pending list
                    // survive for a retry.
                    Log.e(TAG, "Failed to apply touch settings")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error applying touch settings: ${e.message}", e)
            }
        }
    }

    //重置触屏设置为默认值，并应用到设备
    fun resetTouchSettings() {
        viewModelScope.launch {
            try {
                val validKeys = JoyMiManager.getValidTouchGamepadKeys()
                // Reset rows pass 0 as the second argument, with x = 0 and y = 0, while loading
                // uses 14 for keys without a stored entry.
                val defaultConfigs = validKeys.map { JoyMiTouchConfig(it, 0, x = 0, y = 0) }

                Log.d(TAG, "Resetting touch settings to default")

                _touchUIState.update { // 直接使用 _touchUIState
                    it.copy(isKeyChanged = true,keyChangeList = defaultConfigs ) // isKeyChanged 标记为 true 表示重置
                }
                applyTouchSettings() // 调用 applyTouchSettings，它会读取上面更新到 _touchUIState 的 defaultConfigs

            } catch (e: Exception) {
                Log.e(TAG, "Error resetting touch settings: ${e.message}", e)
            }
        }
    }

    /**
     * Unlike the other loaders, this one is public. A null sleep config, or any exception, leaves
     * the other-settings state unchanged, and exceptions are only logged.
     */
    suspend fun loadOtherSettings() {
        try {
            // Device info is loaded before supportsNeverShutdown is queried, in the same order as
            // the profile path.
            JoyMiManager.ensureDeviceInfoLoaded()
            val supportsNeverShutdown = JoyMiManager.supportsNeverShutdown()
            JoyMiManager.getSleepConfig()?.let { config ->
                val normalizedConfig = config.normalized(supportsNeverShutdown)
                Log.d(TAG, "Loaded other settings: $normalizedConfig")
                _otherUIState.update {
                    it.copy(
                        supportsNeverShutdown = supportsNeverShutdown,
                        originalOtherSettings = normalizedConfig,
                        otherSettings = normalizedConfig
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading other settings: ${e.message}", e)
        }
    }

    //应用其他设置到设备
    fun applyOtherSettings() {
        viewModelScope.launch {
            try {
                // 检查 _profileId 的当前值
                val currentProfileId = _profileId
                // The profile path persists every category, after which the current settings
                // become the original ones.
                if (currentProfileId != null) {
                //有ID，保存整个配置到ID对于的文件中
                saveAllConfigsToProfile(_profileId!!)
                    // 在保存配置文件模式下，认为设置了即“已应用”（到文件）
                    _otherUIState.update {
                        it.copy(isOtherSettingChanged = false, originalOtherSettings = it.otherSettings)
                    }
                    Log.i(TAG, "Other settings saved to local profile")
                    return@launch

                }
                // 只有在没有 Profile ID 时才使用 Manager 应用
                val configToApply = _otherUIState.value.otherSettings.normalized(_otherUIState.value.supportsNeverShutdown)
                Log.d(TAG, "Applying other settings: $configToApply")

                if (JoyMiManager.setSleepConfig(configToApply)) {
                    Log.i(TAG, "Other settings applied successfully")
                    _otherUIState.update { // 直接使用 _otherUIState
                        it.copy(isOtherSettingChanged = false, originalOtherSettings = it.otherSettings)
                    }
                } else {
                    Log.e(TAG, "Failed to apply other settings")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error applying other settings: ${e.message}", e)
            }
        }
    }

    //当其他设置 UI 发生更改时，更新 _otherUIState
    fun updateOtherSettings(discon: Int, con: Int) {
        viewModelScope.launch {

           _otherUIState.update { // 直接使用 _otherUIState
               // Normalizing on every edit keeps otherSettings within what the device supports.
               // isOtherSettingChanged is not touched here.
               val updatedOtherSettings =JoyMiSleepConfig(discon, con).normalized(it.supportsNeverShutdown)
                it.copy(
                    otherSettings =updatedOtherSettings
                )
            }
        }
    }

    fun resetOtherSettings() {
        viewModelScope.launch {
        try {
            // The defaults are set here without normalization, so the profile path saves them
            // exactly as written.
            val defaultConfig=JoyMiSleepConfig(10, 15) //默认设置

            Log.d(TAG, "Resetting other settings to default: $defaultConfig")

                _otherUIState.update { // 直接使用 _otherUIState
                    it.copy(
                        isOtherSettingChanged = true,
                        otherSettings = defaultConfig
                    )
                }
            // applyOtherSettings starts its own coroutine. isOtherSettingChanged stays true unless the
            // save or device write succeeds. On the device path the defaults are normalized there
            // before sending.
            applyOtherSettings() // 立即应用

        } catch (e: Exception) {
            Log.e(TAG, "Error resetting other settings: ${e.message}", e)
        }
    }
    }

    /**系统恢复出厂设置*/
    fun resetGamepadSettingsToDefault() {
        // This only asks the device to restore factory settings. No state flow is reloaded or
        // reset here, so they keep the earlier values until a load runs.
        JoyMiManager.restoreFactorySettings()
    }
}
