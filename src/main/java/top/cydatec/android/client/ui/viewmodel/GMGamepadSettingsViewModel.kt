/*
 * Backs the gamepad settings screens by reading key mappings, turbo, joystick, trigger, macro and
 * vibration settings from the controller through the repository, and by writing them back. Each
 * group lives in its own StateFlow, which holds the edited values next to the last loaded or
 * applied copy. The init block loads in a fixed order because the joystick, trigger, turbo and
 * vibration loaders read the handle config and burst support that are cached first. UI setters
 * only edit state. Each apply method sends commands and, on success, copies the edited values into
 * the original fields; applyProfile runs all of them between startMacroInfo and completeMacroInfo.
 * Macro recording switches the handle into a test mode, turns its events into press and release
 * steps, and converts between per-step key state arrays and editable step lists.
 */
package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavetro.platform.controller.CommunicateController
import com.quavetro.platform.kr.response.BurstSupportRsp
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import com.quavetro.platform.kr.response.TestModeEventRsp
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository
import android.util.Log
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.repositories.GamepadKeySide
import androidx.compose.ui.unit.IntOffset
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.utils.UIText
import kotlinx.coroutines.delay
import com.quavetro.platform.kr.model.MacroPoint
import com.quavetro.platform.kr.model.MacroRockerLinear
import kotlin.ranges.ClosedFloatingPointRange
import com.quavetro.platform.kr.model.MacroTrigger2
import top.cydatec.android.client.data.model.TriggerData
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroProfile
import com.quavetro.platform.util.NormalManager
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.utils.GamepadKeyParser
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * ViewModel for gamepad settings.
 * Centralizes macro loading, editing, and recording logic.
 * Holds edited turbo settings next to the last applied copy in originalKeyTurboData.
 */
@HiltViewModel
class GMGamepadSettingsViewModel @Inject constructor(
    private val productRepository: ProductRepository,
    private val macroProfileDao: MacroProfileDao,
    private val gMacroProfileRepository: GMacroProfileRepository
) : ViewModel() {
    companion object {
        private const val TAG = "GMGamepadSettingsViewModel"
        /**
         * Time limits in milliseconds, used until loadMacroTimeLimits reads device values. They
         * seed maxKeepTimeLimit, maxIntervalTimeLimit and maxCycleTimeLimit, and they also serve
         * as fallbacks whenever the state holds a limit of zero or less.
         */
        private const val DEFAULT_KEEP_TIME_LIMIT = 60000
        private const val DEFAULT_INTERVAL_TIME_LIMIT = 60000
        private const val DEFAULT_CYCLE_TIME_LIMIT = 20475
        /**
         * Equals the literal 60 that the recording and step-editing methods use as their step cap,
         * where reaching it raises isMaximumStepReached.
         */
        private const val MACRO_STEP_LIMIT = 60
        private const val KEY_CROSS_VALUE = 208

        /**
         * Same value as the literal in buildTriggerEvent, where only a trigger reading above 10
         * counts as pressed.
         */
        private const val TRIGGER_THRESHOLD = 10
        /**
         * Lower and upper clamp for each step's keep time in applyMacroSettingsInternal. A
         * recorded 5 ms step is sent as 20 ms, and a 70 000 ms step is sent as 60 000 ms.
         */
        private const val MIN_MACRO_STEP_KEEP_TIME = 20
        private const val MAX_MACRO_STEP_KEEP_TIME = 60_000
        private const val MIN_MACRO_STEP_INTERVAL_TIME = 0
        /**
         * Lower bound on keep time when buildMacroTransmissionSteps turns stored steps into device
         * steps.
         */
        private const val MACRO_KEEP_TIME_STEP_MS = 20

        /**
         * Motor level that resetMotorSettings writes to both sides and stores as both the current
         * and the original level.
         */
        const val DEFAULT_MOTOR_LEVEL = 70
    }

    /**
     * Internal rather than private, so code elsewhere in the module, such as the state collectors
     * built from this view model, can reach the mutable flow. The same holds for the other
     * internal flows below.
     */
    internal val _keyUIState = MutableStateFlow(KeySettingState())

    val keyUIState = _keyUIState.asStateFlow()

    internal val _joystickUIState = MutableStateFlow(JoystickSettingState())

    val joystickUIState = _joystickUIState.asStateFlow()

    internal val _triggerUIState = MutableStateFlow(TriggerSettingState())

    val triggerUIState = _triggerUIState.asStateFlow()

    internal val _turboUIState = MutableStateFlow(GMKeyTurboSettingState())

    val turboUIState = _turboUIState.asStateFlow()

    private val _otherUIState = MutableStateFlow(GMOtherSettingState())

    val otherUIState = _otherUIState.asStateFlow()

    internal val _macroUIState = MutableStateFlow(GMMacroSettingState())

    val macroUIState = _macroUIState.asStateFlow()

    // 当前配置应用状态：true表示正在应用配置
    private val _isApplyingProfile = MutableStateFlow(false)

    val isApplyingProfile = _isApplyingProfile.asStateFlow()

    // 配置应用结果：true表示成功，false表示失败
    private val _profileApplyResult = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    /**
     * Results are sent with tryEmit. With no replay, a result emitted while nobody collects is
     * lost, and the one extra buffer slot lets tryEmit succeed while a collector is still busy
     * with the previous result.
     */
    val profileApplyResult = _profileApplyResult.asSharedFlow()

    //记录上一次摇杆的状态
    private var lastLeftJoystickState = JoystickState.RELEASED

    /**
     * Together with the two trigger flags below, these hold the last direction or press state
     * reported for each analog input, so buildJoystickEvent and buildTriggerEvent emit only on a
     * change. resetMacroCaptureState puts all four back to released.
     */
    private var lastRightJoystickState = JoystickState.RELEASED

    //记录上一次扳机的状态
    private var lastLeftTriggerPressed = false

    private var lastRightTriggerPressed = false

    /**
     * Filled by loadMacroConfigData and null when that query fails. In that case the joystick,
     * trigger and turbo loaders log and return without touching state, loadOthersData stores 0,
     * and applyJoystickSettingsInternal sends point counts of 2.
     */
    private var macroHandleConfig: MacroHandleConfigRsp? = null

    /**
     * Cached burst support response. loadKeyTurboData needs both this and macroHandleConfig before
     * it can build the turbo list.
     */
    private var burstSupportConfig: BurstSupportRsp? = null

    /**
     * Current device limits, replaced by loadMacroTimeLimits. These back the limits held in the
     * macro state whenever that state holds zero or less.
     */
    private var maxKeepTimeLimit = DEFAULT_KEEP_TIME_LIMIT

    private var maxIntervalTimeLimit = DEFAULT_INTERVAL_TIME_LIMIT

    private var maxCycleTimeLimit = DEFAULT_CYCLE_TIME_LIMIT

    /**
     * Digital keys reported as held in the previous test-mode event. handleTestModeEvent compares
     * each new set against this one to find presses and releases.
     */
    private var lastMacroPressedKeys = emptySet<GamepadKey>()

    /**
     * Tracks whether the handle was switched into macro test mode, so enter and exit each send
     * their mode switch at most once per session.
     */
    private var isMacroTestModeEnabled = false

    /**
     * The test-mode listener is registered before loading starts. Events that arrive during
     * loading reach handleTestModeEvent, which drops them unless a recording is running.
     */
    init {

        CommunicateController.getInstance().registerModeListener { response ->
            handleTestModeEvent(response)
        }

        // The loaders run one after another in this coroutine. The two cache loaders come first
        // because the turbo, joystick, trigger and other loaders read their results. loadMacroData
        // and loadOthersData launch coroutines of their own, so they can still be running when the
        // collectors start.
        viewModelScope.launch {
            loadMacroConfigData()
            loadSupportedKeyTurboData()
            loadKeyChangeData()
            loadKeyPostions()
            loadKeyTurboData()
            loadJoystickData()
            loadTriggerData()
            //加载最最新的宏配置时间限制
            loadMacroTimeLimits()
            loadMacroData()
            loadOthersData()

            // Collectors start only after the loaders have filled the states. Because a StateFlow
            // hands its current value to a new collector, each collector first receives the loaded
            // state and then every later distinct change.
            addConfigChangedListener()
        }
    }

    /**
     * Registers null with the controller singleton in place of the listener set in init, whose
     * lambda captures this view model.
     */
    override fun onCleared() {
        CommunicateController.getInstance().registerModeListener(null)
    }

    /**
     * Starts one collector per settings flow; each runs until viewModelScope is cancelled. The
     * macro and other states get no collector here.
     */
    private fun addConfigChangedListener() {
        viewModelScope.launch {
            // StateFlow skips a value equal to the previous one, so setting identical state again
            // runs no collector again.
            _keyUIState.collect(KeySettingStateCollector(this@GMGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _turboUIState.collect(GMKeyTurboSettingStateCollector(this@GMGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _joystickUIState.collect(JoystickSettingStateCollector(this@GMGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _triggerUIState.collect(TriggerSettingStateCollector(this@GMGamepadSettingsViewModel))
        }
    }

    /**
     * Reload product data and generate flow data
     */
    private fun loadKeyPostions() {
        // 1. Retrieve product data from BLE Manager
        val deviceInfo = CommonBluetoothManager.deviceInfoState.value ?: return
        val pid = deviceInfo.pid
        val vid = deviceInfo.vid
        // One layer-position map is shared by the key, turbo and macro states. The joystick and
        // trigger centers are then taken from the L3, R3, L2 and R2 entries in it.
        val gamepadKeyLayerPositions = productRepository.getGamepadKeyLayerPosition(pid, vid)

        _keyUIState.update {
            it.copy(
                keyPositions = gamepadKeyLayerPositions
            )
        }
        _turboUIState.update {
            it.copy(
                keyPositions = gamepadKeyLayerPositions
            )
        }

        _macroUIState.update {
            it.copy(
                keyPositions = gamepadKeyLayerPositions
            )
        }
        try {
            // 2. Store joystick center point paired data
            // first() throws when a key is missing; the catch below handles that
            val leftCenter =
                gamepadKeyLayerPositions[GamepadKeySide.FRONT]?.first { it.key == GamepadKey.L3 }?.centerPoint ?: Offset.Zero
            // If the FRONT layer is absent, the safe call gives null and Offset.Zero is used. Only
            // a present layer that lacks the key makes first throw.
            val rightCenter =
                gamepadKeyLayerPositions[GamepadKeySide.FRONT]?.first { it.key == GamepadKey.R3 }?.centerPoint ?: Offset.Zero
            val center = leftCenter to rightCenter

            _joystickUIState.update {
                it.copy(
                    joystickCenterPoint = center
                )
            }

            // Trigger centers come from the TOP layer. Because they sit in the same try block, an
            // exception from either joystick lookup skips them too and leaves triggerCenterPoint
            // at its previous value.
            val leftTriggerCenter =
                gamepadKeyLayerPositions[GamepadKeySide.TOP]?.first { it.key == GamepadKey.L2 }?.centerPoint ?: Offset.Zero
            val rightTriggerCenter =
                gamepadKeyLayerPositions[GamepadKeySide.TOP]?.first { it.key == GamepadKey.R2 }?.centerPoint ?: Offset.Zero
            val triggerCenters = leftTriggerCenter to rightTriggerCenter

            _triggerUIState.update {
                it.copy(
                    triggerCenterPoint = triggerCenters
                )
            }

        }catch (e: Exception){
            // Logs the lookup failure. The positions stored above stay in place even when the
            // center points could not be derived.
            Log.i("GamepadSettingsViewModel", "e: $e")
        }
    }

    /**
     * Query and sync macro time limits from device
     */
    private suspend fun loadMacroTimeLimits() {
        try {
            val handleTimeResp = gMacroProfileRepository.queryHandleTime()
            // A response with no handleTime leaves all three limits and the macro state unchanged.
            val handleTime = handleTimeResp.handleTime ?: return

            // Update time limits with device values (fallback to defaults if invalid)
            maxKeepTimeLimit = if (handleTime.keepTime > 0) handleTime.keepTime else 60000
            maxIntervalTimeLimit = if (handleTime.intervalTime > 0) handleTime.intervalTime else 60000
            // cycleTime is converted with toInt for both the check and the stored value. Zero or
            // less falls back to 20475, the same as DEFAULT_CYCLE_TIME_LIMIT.
            maxCycleTimeLimit = if (handleTime.cycleTime.toInt() > 0) handleTime.cycleTime.toInt() else 20475

            // Update UI state with new max limits for input handling
            _macroUIState.update {
                it.copy(
                    maxKeepTime = maxKeepTimeLimit,
                    maxIntervalTime = maxIntervalTimeLimit,
                    maxCycleTime = maxCycleTimeLimit
                )
            }
        } catch (e: Throwable) {
            // On failure the previous limits stay in both the fields and the macro state, so
            // recording and editing keep using the defaults.
            Log.e("GMGamepadSettingsViewModel", "loadMacroTimeLimits failed: ${e.message}")
        }
    }

    /**
     * Asynchronous loading of macro configuration data
     * Only queries and caches the raw data, no flow updates
     */
    private suspend fun loadMacroConfigData() {
        // A failure from the repository is logged and the cached value is not replaced.
        try {
            val result = gMacroProfileRepository.queryHandleInfo()
            macroHandleConfig = result
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "loadMacroConfigData failed: ${e.message}")
        }
    }

    /**
     * Asynchronously load the support configuration parameters for the device rapid fire function
     * Only queries and caches the raw data
     */
    private suspend fun loadSupportedKeyTurboData() {
        // As with the macro config, a failure is logged and the previous cached value stays.
        try {
            val response = gMacroProfileRepository.queryBurstHandleKey()
            burstSupportConfig = response
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "loadSupportedKeyTurboData failed: ${e.message}")
        }
    }

    /**
     * Load key turbo functionality configuration data
     * Handles data synchronization and updates to state flows
     */
    private fun loadKeyTurboData() {
        // The cached responses are copied into locals so that the null checks below smart-cast
        // them; the mutable properties themselves cannot be smart-cast.
        val macroHandleConfig =  macroHandleConfig
        val response = burstSupportConfig
        // A missing response and a response without supportEvent both give null here and take the
        // same early return.
        val burstSupport = response?.supportEvent

        if (macroHandleConfig == null) {
            Log.e("GMGamepadSettingsViewModel", "MacroHandleConfigRsp is null")
            return
        }

        if (burstSupport == null) {
            Log.e("GMGamepadSettingsViewModel", "BurstSupportEvent is null")
            return
        }

        // Extracting Key Turbo Data
        val keyTurboData =
            GMacroSDKAdapter.extractKeyTurboList(
                macroHandleConfig.torrents,
                burstSupport
            )

        // Store the turbo key data also as the initial turbo key data
        _turboUIState.update {
            // keyTurboData pairs the per-key turbo list with a speed value, and
            // updateTurboSpeedValue replaces only the second part. The same value goes into
            // originalKeyTurboData, so the turbo settings start out unchanged.
            it.copy(
                maxSpeed = burstSupport.maxRate,
                minSpeed = burstSupport.minRate,
                keyTurboData = keyTurboData,
                originalKeyTurboData = keyTurboData
            )
        }
    }

    /**
     * The editable list and the original copy both start from the device mapping. When any query
     * fails, getKeyChangeList yields an empty list, and both become empty.
     */
    private suspend fun loadKeyChangeData() {
        val keyChangeList= getKeyChangeList()
        _keyUIState.update {
            it.copy(
                keyChangeList = keyChangeList,
                originalKeyList=keyChangeList,
            )
        }
    }

    // ========== Key Binding ==========

    /**
     * Get key change list
     */
    private suspend fun getKeyChangeList(): List<Pair<GamepadKey, GamepadKey>> {
        // Any exception from either query or from the adapter is turned into an empty list here,
        // so the init sequence goes on to the next loader.
        try {
            // Read the supported gamepad keys from the device
            val gmKeyList =
                GMacroSDKAdapter.extractSupportedKeys(gMacroProfileRepository.queryMapperSettingHandleKey())
            // Read the profile's current mapping data
            val handleKeyList =
                GMacroSDKAdapter.extractKeyMappings(gMacroProfileRepository.queryMapperInfo())
            // Create before key after key mapping list
            return GMacroSDKAdapter.createKeyChangeList(gmKeyList, handleKeyList)
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "Error in getKeyChangeList: ${e.message}")
            return emptyList()
        }
    }

    /**
     * UI: Update key binding
     */
    fun updateKeyBindingValue(beforeKey: GamepadKey, afterKey: GamepadKey) {
        // Only the first pair whose before key matches is replaced. If none matches, the copied
        // list equals the old one, so the new state is equal and StateFlow emits nothing.
        viewModelScope.launch {
            _keyUIState.update { currentUIState ->
                // Convert to mutable list and update the value
                val updatedKeyChangeList = currentUIState.keyChangeList.toMutableList()

                // Find and update the target key mapping
                val targetKeyMappingPair =
                    currentUIState.keyChangeList.find { it.first == beforeKey }
                if (targetKeyMappingPair != null) {
                    // indexOf finds the same position that find matched, because it searches from
                    // the start for an equal pair.
                    val index = currentUIState.keyChangeList.indexOf(targetKeyMappingPair)
                    updatedKeyChangeList[index] = Pair(beforeKey, afterKey)
                }

                currentUIState.copy(
                    keyChangeList = updatedKeyChangeList
                )
            }
        }
    }

    /**
     * UI: Apply key settings
     */
    fun applyKeySettings() {
        viewModelScope.launch {
            applyKeySettingsInternal()
        }
    }

    /**
     * Apply key settings
     */
    private suspend fun applyKeySettingsInternal(): Boolean {
        // The list is read once at the start. Edits made while the loop is suspended in delay are
        // neither sent nor stored as the original list.
        try {
            var result = true
            val keyChangeList = keyUIState.value.keyChangeList

            for (mapping in keyChangeList) {
                val beforeAndroidKey = mapping.first
                val afterAndroidKey = mapping.second

                // Convert to the SDK key codes
                val keyBeforeJstick = GMacroSDKAdapter.convertToSDKKey(beforeAndroidKey)
                val keyAfterJstick = GMacroSDKAdapter.convertToSDKKey(afterAndroidKey)

                // Only pairs whose two SDK codes differ are sent. A pair that maps a key to itself
                // sends nothing and leaves result unchanged.
                if (keyBeforeJstick != keyAfterJstick) {
                    result = gMacroProfileRepository.setMacroKeyMapping(
                        originalKey = keyBeforeJstick,
                        mappedKey = keyAfterJstick
                    )

                    if (!result) {
                        Log.e(
                            "GMGamepadSettingsViewModel",
                            "Failed to set key mapping: $beforeAndroidKey -> $afterAndroidKey"
                        )
                        // The first failing mapping ends the loop. Mappings already sent stay on
                        // the device, while originalKeyList keeps its old value.
                        break
                    }

                    // Spaces consecutive mapping commands by 30 ms. No wait follows a skipped
                    // pair.
                    delay(30L)
                }
            }
            if (result) {
                Log.d("GMGamepadSettingsViewModel", "Key settings applied successfully")
                // Persist value
                _keyUIState.update { it.copy(originalKeyList = keyChangeList) }
            }
            return result
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "Error applying key settings: ${e.message}")
            return false
        }
    }

    /**
     * UI: reset key settings
     */
    fun resetKeySettings() {
        viewModelScope.launch {
            // The reset list is built from originalKeyList, not from the edited list: each pair
            // becomes key to key.
            val originalKeyMapping = keyUIState.value.originalKeyList
            val resetKeyMapping = originalKeyMapping.map { (key, _) ->
                key to key
            }
            _keyUIState.update {
                it.copy(keyChangeList = resetKeyMapping)
            }

            // applyKeySettings launches a coroutine of its own, so this one does not wait for the
            // write. The state update above has already happened when that coroutine reads
            // keyUIState.
            applyKeySettings()
        }
    }

    /**
     * Load joystick data
     */
    private fun loadJoystickData() {
        // A null config or a missing rocker section leaves the joystick state untouched, so the
        // screen keeps its default values.
        val rocker = this.macroHandleConfig?.macroRocker
        if (rocker == null) {
            Log.e("GMGamepadSettingsViewModel", "rocker data is null")
            return
        }

        val joystickInfo = GMacroSDKAdapter.extractJoystickData(rocker)
        if (joystickInfo == null) {
            Log.e("GMGamepadSettingsViewModel", "Failed to extract joystick data")
            return
        }

        // Reverse flags of 1 become true. Each dead zone becomes a UI range from the midpoint
        // value to 100 minus the edge value, so 12 and 12 give 12f..88f. The curve points are kept
        // as raw IntOffsets under a custom-profile label.
        _joystickUIState.update { currentState ->
            currentState.copy(
                isJoystickChanged = false,
                originalJoystickData = joystickInfo,
                isXAxisChanged = Pair(
                    joystickInfo.leftRockerXReverse == 1,
                    joystickInfo.rightRockerXReverse == 1
                ),
                isYAxisChanged = Pair(
                    joystickInfo.leftRockerYReverse == 1,
                    joystickInfo.rightRockerYReverse == 1
                ),
                rockerDeadZone = Pair(
                    joystickInfo.leftRockerMidpointDeadZone.toFloat()..(100f - joystickInfo.leftRockerEdgeDeadZone),
                    joystickInfo.rightRockerMidpointDeadZone.toFloat()..(100f - joystickInfo.rightRockerEdgeDeadZone)
                ),
                rockerCurve = Pair(
                    CurveProfile(
                        UIText.StringResource(R.string.text_profile_custom),
                        IntOffset(joystickInfo.leftRockerX1, joystickInfo.leftRockerY1) to
                            IntOffset(joystickInfo.leftRockerX2, joystickInfo.leftRockerY2)
                    ),
                    CurveProfile(
                        UIText.StringResource(R.string.text_profile_custom),
                        IntOffset(joystickInfo.rightRockerX1, joystickInfo.rightRockerY1) to
                            IntOffset(joystickInfo.rightRockerX2, joystickInfo.rightRockerY2)
                    )
                )
            )
        }
        Log.d("GMGamepadSettingsViewModel", "Joystick data loaded successfully")
    }

    // 摇杆设置更新方法
    fun updateJoystickSideSelectValue(value: Int) {
        // joystickSelectIndex 0 edits the left stick and 1 edits the right. The setters below read
        // it to choose which half of each pair to change.
        viewModelScope.launch {
            _joystickUIState.value = _joystickUIState.value.copy(
                joystickSelectIndex = value
            )
        }
    }

    fun updateJoystickXAxisValue(value: Boolean) {
        viewModelScope.launch {
            // An index other than 0 or 1 sets both axis flags to false.
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> Pair(value, _joystickUIState.value.isXAxisChanged.second)
                1 -> Pair(_joystickUIState.value.isXAxisChanged.first, value)
                else -> Pair(false, false)
            }
            _joystickUIState.value =
                _joystickUIState.value.copy(isXAxisChanged = newValue)
        }
    }

    fun updateJoystickYAxisValue(value: Boolean) {
        viewModelScope.launch {
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> Pair(value, _joystickUIState.value.isYAxisChanged.second)
                1 -> Pair(_joystickUIState.value.isYAxisChanged.first, value)
                else -> Pair(false, false)
            }
            _joystickUIState.value =
                _joystickUIState.value.copy(isYAxisChanged = newValue)
        }
    }

    fun updateJoystickDeadZoneValue(value: ClosedFloatingPointRange<Float>) {
        viewModelScope.launch {
            // Here every index other than 0 writes the right-hand range.
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> _joystickUIState.value.rockerDeadZone.copy(first = value)
                else -> _joystickUIState.value.rockerDeadZone.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(rockerDeadZone = newValue)
        }
    }

    fun updateJoystickCurveValue(value: CurveProfile) {
        viewModelScope.launch {
            val newValue = when (_joystickUIState.value.joystickSelectIndex) {
                0 -> _joystickUIState.value.rockerCurve.copy(first = value)
                else -> _joystickUIState.value.rockerCurve.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(rockerCurve = newValue)
            // Logs the whole pair of curves after the change.
            Log.i("GamepadSettingsViewModel", "updateJoystickCurveValue: $newValue")
        }
    }

    fun applyJoystickSettings() {
        viewModelScope.launch {
            applyJoystickSettingsInternal()
        }
    }

    /**
     * 内部应用摇杆设置
     * 先设置基础参数，再分别设置左右摇杆曲线点
     */
    private suspend fun applyJoystickSettingsInternal(): Boolean {
        // The edited UI state is converted back to JoystickData. originalJoystickData is replaced
        // only after all three writes below succeed.
        val joystickData = _joystickUIState.value.convertToJoystickData()
        
        // 第一步：设置基础参数（死区和反向）
        val rocker = MacroRockerLinear()
        rocker.leftMin = joystickData.leftRockerMidpointDeadZone
        rocker.leftMax = 100 - joystickData.leftRockerEdgeDeadZone // 转换边缘死区到最大值
        rocker.rightMin = joystickData.rightRockerMidpointDeadZone
        rocker.rightMax = 100 - joystickData.rightRockerEdgeDeadZone
        rocker.exchangeLx = joystickData.leftRockerXReverse == 1
        rocker.exchangeLy = joystickData.leftRockerYReverse == 1
        rocker.exchangeRx = joystickData.rightRockerXReverse == 1
        rocker.exchangeRy = joystickData.rightRockerYReverse == 1
        
        // The writes run in sequence, and each failure returns false at once. Earlier writes stay
        // on the device, and originalJoystickData keeps its old value.
        val baseResult = gMacroProfileRepository.setMacroRocker(rocker)
        if (!baseResult) {
            Log.e("GMGamepadSettingsViewModel", "Failed to set base joystick settings")
            return false
        }
        
        // 第二步：设置左摇杆曲线点
        // 获取原始曲线点数量
        val pointCountLeft = macroHandleConfig?.macroRocker?.pointCountLeft ?: 2
        val pointCountRight = macroHandleConfig?.macroRocker?.pointCountRight ?: 2
        
        val rockerPointLeft = listOf(
            MacroPoint().apply {
                // Maps a 0..255 value onto 0..100, rounded, e.g. 255 gives 100 and 84 gives 33; the
                // other curve points below use the same scaling.
                x_axis = (100 * joystickData.leftRockerX1 + 127) / 255
                y_axis = (100 * joystickData.leftRockerY1 + 127) / 255
            },
            MacroPoint().apply {
                x_axis =  (100 * joystickData.leftRockerX2 + 127) / 255
                y_axis = (100 * joystickData.leftRockerY2 + 127) / 255
            }
        )
        
        // The left curve goes out with target 0x0D and the right curve below with 0x0E, each with
        // its own point count.
        val leftResult = gMacroProfileRepository.setMacroRockerPoint(0x0D, pointCountLeft, rockerPointLeft)
        if (!leftResult) {
            Log.e("GMGamepadSettingsViewModel", "Failed to set left joystick curve")
            return false
        }
        
        // 第三步：设置右摇杆曲线点
        val rockerPointRight = listOf(
            MacroPoint().apply {
                x_axis =  (100 * joystickData.rightRockerX1 + 127) / 255
                y_axis = (100 * joystickData.rightRockerY1 + 127) / 255
            },
            MacroPoint().apply {
                x_axis =  (100 * joystickData.rightRockerX2 + 127) / 255
                y_axis =  (100 * joystickData.rightRockerY2 + 127) / 255
            }
        )
        
        val rightResult = gMacroProfileRepository.setMacroRockerPoint(0x0E, pointCountRight, rockerPointRight)
        if (!rightResult) {
            Log.e("GMGamepadSettingsViewModel", "Failed to set right joystick curve")
            return false
        }
        
        // 更新UI状态（标记为未重置）
        _joystickUIState.update { currentState ->
            currentState.copy(
                isJoystickChanged = false,
                originalJoystickData = joystickData
            )
        }
        // isJoystickChanged is cleared only on this success path, and the converted data becomes
        // the new original.
        Log.d("GMGamepadSettingsViewModel", "Joystick settings applied successfully")
        return true
    }

    //endregion

    /**
     * 重置摇杆设置为默认值
     */
    fun resetJoystickSettings() {
        // The defaults are dead zones of 12 at both ends, curve points at 0x55 and 0xAA on both
        // axes, and no reversal. The whole state is replaced with what
        // convertToJoystickSettingState builds from them; only the center points are carried over.
        // The write then runs in a separately launched coroutine.
        viewModelScope.launch {
            // 1. 创建默认的摇杆数据
            val defaultSettings =
                JoystickData(
                    leftRockerMidpointDeadZone = 12,
                    leftRockerEdgeDeadZone = 12,
                    leftRockerX1 = 0x55,
                    leftRockerY1 = 0x55,
                    leftRockerX2 = 0xAA,
                    leftRockerY2 = 0xAA,
                    leftRockerXReverse = 0x00,
                    leftRockerYReverse = 0x00,
                    rockerExchange = 0x00,
                    rightRockerMidpointDeadZone = 12,
                    rightRockerEdgeDeadZone = 12,
                    rightRockerX1 = 0x55,
                    rightRockerY1 = 0x55,
                    rightRockerX2 = 0xAA,
                    rightRockerY2 = 0xAA,
                    rightRockerXReverse = 0x00,
                    rightRockerYReverse = 0x00,
                )

            // 2. 保留当前的摇杆中心点
            _joystickUIState.value = defaultSettings.convertToJoystickSettingState().copy(
                joystickCenterPoint = joystickUIState.value.joystickCenterPoint,
            )
            // 3. 应用设置到设备
            applyJoystickSettings()
        }
    }

    /**
     * Runs once during init from the cached config. A missing trigger section, or one that fails
     * to convert, leaves the trigger state at its defaults.
     */
    private fun loadTriggerData() {
        val trigger: MacroTrigger2? = macroHandleConfig?.macroTrigger
        if (trigger == null) {
            Log.e(TAG, "trigger data is null")
            return
        }

        val triggerData = GMacroSDKAdapter.extractTriggerData(trigger)
        if (triggerData == null) {
            Log.e(TAG, "Failed to extract trigger data")
            return
        }

        // 使用原子更新方式
        _triggerUIState.update {
            // Raw dead zones are halved for display: a min of 10 gives 5f and a max of 10 gives
            // 100 - 5 = 95f, so the range is 5f..95f. The leading positional false goes to the
            // first parameter of copy, as in applyTriggerSettingsInternal after a write.
            it.copy(
                false,
                originalTriggerData = triggerData,
                triggerDeadZone = Pair(
                    (triggerData.leftTriggerMinDeadZone / 2.0f)..(100.0f - triggerData.leftTriggerMaxDeadZone / 2.0f),
                    (triggerData.rightTriggerMinDeadZone / 2.0f)..(100.0f - triggerData.rightTriggerMaxDeadZone / 2.0f),
                ),
                triggerCurve = Pair(
                    CurveProfile(
                        UIText.StringResource(id = R.string.text_profile_custom),
                        Pair(
                            IntOffset(triggerData.leftTriggerX1, triggerData.leftTriggerY1),
                            IntOffset(triggerData.leftTriggerX2, triggerData.leftTriggerY2),
                        ),
                    ),
                    CurveProfile(
                        UIText.StringResource(id = R.string.text_profile_custom),
                        Pair(
                            IntOffset(triggerData.rightTriggerX1, triggerData.rightTriggerY1),
                            IntOffset(triggerData.rightTriggerX2, triggerData.rightTriggerY2),
                        ),
                    ),
                ),
            )
        }
        Log.d(TAG, "Trigger data loaded successfully")
    }

    /**
     * 应用扳机设置到设备
     */
    fun applyTriggerSettings() {
        viewModelScope.launch {
            applyTriggerSettingsInternal()
        }
    }

    /**
     * 应用扳机设置的内部实现
     * @return true表示设置成功，false表示设置失败
     */
    private suspend fun applyTriggerSettingsInternal(): Boolean {
        // With whole-number fields, the halving below drops any remainder, so a min of 11 is sent
        // as 5 and a max of 10 as 100 - 5 = 95.
        val gMacroTriggerData: TriggerData =
            triggerUIState.value.convertToTriggerData()
        val leftStart = gMacroTriggerData.leftTriggerMinDeadZone / 2
        val leftEnd = 100 - gMacroTriggerData.leftTriggerMaxDeadZone / 2
        val rightStart = gMacroTriggerData.rightTriggerMinDeadZone / 2
        val rightEnd = 100 - gMacroTriggerData.rightTriggerMaxDeadZone / 2

        // The dead zones go first, then the left curve with target 3, then the right with target
        // 4. Any failure returns false at once, and originalTriggerData keeps its old value.
        var success =
            gMacroProfileRepository.setMacroTrigger(leftStart, leftEnd, rightStart, rightEnd)
        if (!success) {
            Log.e(TAG, "Failed to set base trigger settings")
            return false
        }

        var inputPoint = MacroPoint().apply {
            // Curve coordinates are scaled from 0..0xFF to 0..100, rounded. For example,
            // 0x55 (85) becomes 33 and 0xAA (170) becomes 67.
            x_axis = (gMacroTriggerData.leftTriggerX1 * 100 + 0x7F) / 0xFF
            y_axis = (gMacroTriggerData.leftTriggerY1 * 100 + 0x7F) / 0xFF
        }
        var outputPoint = MacroPoint().apply {
            x_axis = (gMacroTriggerData.leftTriggerX2 * 100 + 0x7F) / 0xFF
            y_axis = (gMacroTriggerData.leftTriggerY2 * 100 + 0x7F) / 0xFF
        }

        // Each curve is sent as a count of 2 followed by the two points just built.
        success = gMacroProfileRepository.setMacroTriggerPoint(3, 2, listOf(inputPoint, outputPoint))
        if (!success) {
            Log.e(TAG, "Failed to set left trigger curve")
            return false
        }

        inputPoint = MacroPoint().apply {
            x_axis = (gMacroTriggerData.rightTriggerX1 * 100 + 0x7F) / 0xFF
            y_axis = (gMacroTriggerData.rightTriggerY1 * 100 + 0x7F) / 0xFF
        }
        outputPoint = MacroPoint().apply {
            x_axis = (gMacroTriggerData.rightTriggerX2 * 100 + 0x7F) / 0xFF
            y_axis = (gMacroTriggerData.rightTriggerY2 * 100 + 0x7F) / 0xFF
        }

        success = gMacroProfileRepository.setMacroTriggerPoint(4, 2, listOf(inputPoint, outputPoint))
        if (!success) {
            Log.e(TAG, "Failed to set right trigger curve")
            return false
        }

        // Marks the trigger state as applied: the first field is cleared and the data just sent
        // becomes the original.
        _triggerUIState.update {
            it.copy(
                false,
                originalTriggerData = gMacroTriggerData,
            )
        }
        Log.d(TAG, "Trigger settings applied successfully")
        return true
    }

    /**
     * 重置扳机设置为默认值并写入设备
     */
    fun resetTriggerSettings() {
        // applyTriggerSettings launches its own coroutine, so this reset finishes before the
        // device write does.
        viewModelScope.launch {
            // Default trigger values, keeping the current center point, as the joystick reset does.
            _triggerUIState.value =
                TriggerData(10, 10, 85, 85, 170, 170, 0, 10, 10, 85, 85, 170, 170)
                    .convertToTriggerSettingState().copy(
                        triggerCenterPoint = triggerUIState.value.triggerCenterPoint
                    )
            applyTriggerSettings()
        }
    }

    /**
     * Replaces both sides at once; unlike the joystick setters, there is no side index here.
     */
    fun updateTriggerDeadZoneValue(value: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>) {
        viewModelScope.launch {
            _triggerUIState.value = _triggerUIState.value.copy(
                triggerDeadZone = value,
            )
        }
    }

    /**
     * value.copy() creates a new Pair that holds the same two CurveProfile objects.
     */
    fun updateTriggerCurveValue(value: Pair<CurveProfile, CurveProfile>) {
        viewModelScope.launch {
            _triggerUIState.value = _triggerUIState.value.copy(
                triggerCurve = value.copy(),
            )
        }
    }

    /**
     * Loads macro configuration from SDK and initializes UI state.
     */
    fun loadMacroData() {
        // Runs in a coroutine of its own, so when init calls it, init goes straight on to the next
        // loader. It is public and can be called again to reload all macro state.
        viewModelScope.launch {
            try {
                // Record-supported codes are expanded into keys, with 208 giving four D-pad
                // directions, and duplicates are removed. The result becomes the support list for
                // slots whose stored macro has none.
                val recordSupportInfo = gMacroProfileRepository.queryChildHandleKey()
                val recordSupportCodes = recordSupportInfo.supportEvent?.values?.toList() ?: emptyList()

                val recordSupportKeys = recordSupportCodes
                    .flatMap { code -> expandSupportKeyValue(code) }
                    .distinct()

                val macroSupportInfo = gMacroProfileRepository.queryMacroHandleKey()
                val macroSupportCodes = macroSupportInfo.supportEvent?.values?.toList() ?: emptyList()

                val macroConfig = gMacroProfileRepository.queryMacroInfo()
                val converted = GMacroSDKAdapter.convertMacroTouchEventsToMacroData(
                    macroTouchEvents = macroConfig.macroTouchEvents,
                    defaultSupportKeys = recordSupportKeys
                )

                // Each macro slot is a pair of a MacroKeyType and an SDK code. When the device
                // lists supported macro keys, only codes that map to a MacroKeyType are kept.
                // Otherwise the slots come from the keys found in the stored macros, using each
                // key's rawValue as the code.
                val macroKeyPairs = if (macroSupportCodes.isNotEmpty()) {
                    macroSupportCodes.mapNotNull { code ->
                        val gamepadKey = GMacroSDKAdapter.convertToGamepadKey(code)
                        val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == gamepadKey }
                        macroKeyType?.let { mk -> mk to code }
                    }
                } else {
                    converted.mapNotNull { data ->
                        val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == data.macroKey }
                        macroKeyType?.let { mk -> mk to data.macroKey.rawValue }
                    }
                }

                // The data and support-key maps are keyed by MacroKeyType; when two entries share
                // a type, toMap keeps the later one. Only types that have a stored macro get an
                // entry.
                val macroDataMap = converted.mapNotNull { data ->
                    val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == data.macroKey }
                    macroKeyType?.let { it to data.macroData.clone() }
                }.toMap()

                val macroSupportKeyMap = converted.mapNotNull { data ->
                    val macroKeyType = MacroKeyType.values().firstOrNull { it.toGamepadKey() == data.macroKey }
                    macroKeyType?.let { it to data.supportKeyList }
                }.toMap().toMutableMap()

                // Keys without their own supported keys fall back to the record-supported keys
                if (recordSupportKeys.isNotEmpty()) {
                    macroKeyPairs.forEach { (key, _) ->
                        if (macroSupportKeyMap[key].isNullOrEmpty()) {
                            macroSupportKeyMap[key] = recordSupportKeys
                        }
                    }
                }

                // The previous selection is kept when still in range, so with 3 slots an index of
                // 5 becomes 2. With no slots, the index is 0.
                val selectedIndex = if (macroKeyPairs.isNotEmpty()) {
                    _macroUIState.value.selectedSegmentIndex.coerceIn(0, macroKeyPairs.lastIndex)
                } else {
                    0
                }

                // With no slot list, the first macro type found in the stored data becomes the
                // selection.
                val selectedKey = if (macroKeyPairs.isNotEmpty()) {
                    macroKeyPairs.getOrNull(selectedIndex)?.first
                } else {
                    macroDataMap.keys.firstOrNull()
                }

                val selectedMacroData = selectedKey?.let { macroDataMap[it] }?.let { it.clone() }
                val selectedSupportKeys = selectedKey?.let { macroSupportKeyMap[it] } ?: emptyList()

                // Both display lists need macro data and a non-empty support list, because each
                // step's state array is matched to keys by position.
                val initialRecordList = if (selectedMacroData != null && selectedSupportKeys.isNotEmpty()) {
                    convertMacroDataToRecordList(selectedMacroData, selectedSupportKeys)
                } else emptyList()

                val editRecordList = if (selectedMacroData != null && selectedSupportKeys.isNotEmpty()) {
                    convertMacroDataToRecordingList(selectedMacroData, selectedSupportKeys)
                } else emptyList()

                // recordKeyLinearList and recordKeyLinearList2 start equal. The maps are cloned
                // again, so the state does not share step lists with the local maps, and the loop
                // settings fall back to the current values when the selected macro has none.
                _macroUIState.update { current ->
                    current.copy(
                        selectedSegmentIndex = selectedIndex,
                        macroData = selectedMacroData,
                        originalMacroData = selectedMacroData?.clone(),
                        supportKeyList = selectedSupportKeys,
                        recordKeyLinearList = initialRecordList,
                        recordKeyLinearList2 = initialRecordList,
                        editKeyLinearListCache = editRecordList,
                        canUndoDragWhileRecording = false,
                        canRedoDragWhileRecording = false,
                        macroKeyIndexes = macroKeyPairs,
                        macroDataMap = macroDataMap.mapValues { it.value.clone() },
                        macroSupportKeyMap = macroSupportKeyMap.mapValues { (_, v) -> v.toList() },
                        loopInterval = selectedMacroData?.cycleTime ?: current.loopInterval,
                        loopMode = selectedMacroData?.burstMode ?: current.loopMode
                    )
                }
            } catch (e: Exception) {
                // Any failure clears all macro state, sets the loop interval to 5 and the loop
                // mode to 1, and leaves selectedSegmentIndex as it was.
                Log.e("GMGamepadSettingsViewModel", "loadMacroData: Failed to query macro keys", e)
                _macroUIState.update {
                    it.copy(
                        loopInterval = 5,
                        loopMode = 1,
                        macroKeyIndexes = emptyList(),
                        macroData = null,
                        originalMacroData = null,
                        supportKeyList = emptyList(),
                        recordKeyLinearList = emptyList(),
                        recordKeyLinearList2 = emptyList(),
                        editKeyLinearListCache = emptyList(),
                        canUndoDragWhileRecording = false,
                        canRedoDragWhileRecording = false,
                        macroDataMap = emptyMap(),
                        macroSupportKeyMap = emptyMap(),
                    )
                }
            }
        }
    }

    fun updateMacroSelectIndex(macroSelectIndex: Int) {
        // The new slot's data comes from macroDataMap, and macroData, originalMacroData and both
        // display lists are rebuilt from it. An empty slot list makes this a no-op.
        viewModelScope.launch {
            val current = _macroUIState.value
            if (current.macroKeyIndexes.isEmpty()) return@launch

            // An out-of-range request is clamped: with 3 slots, -1 selects 0 and 9 selects 2.
            val index = macroSelectIndex.coerceIn(0, current.macroKeyIndexes.lastIndex)
            val macroKey = current.macroKeyIndexes.getOrNull(index)?.first ?: return@launch
            val macroData = current.macroDataMap[macroKey]?.clone()
            val supportKeyList = current.macroSupportKeyMap[macroKey] ?: emptyList()

            val initialRecordList = if (macroData != null && supportKeyList.isNotEmpty()) {
                convertMacroDataToRecordList(macroData, supportKeyList)
            } else emptyList()

            val editRecordList = if (macroData != null && supportKeyList.isNotEmpty()) {
                convertMacroDataToRecordingList(macroData, supportKeyList)
            } else emptyList()

            _macroUIState.update { state ->
                state.copy(
                    isLoading = false,
                    selectedSegmentIndex = index,
                    macroData = macroData,
                    originalMacroData = macroData?.clone(),
                    supportKeyList = supportKeyList,
                    recordKeyLinearList = initialRecordList,
                    recordKeyLinearList2 = initialRecordList,
                    editKeyLinearListCache = editRecordList,
                    canUndoDragWhileRecording = false,
                    canRedoDragWhileRecording = false,
                    loopInterval = macroData?.cycleTime ?: state.loopInterval,
                    loopMode = macroData?.burstMode ?: state.loopMode
                )
            }
        }
    }

    /**
     * Prepares a recording session. It copies the current display list into recordKeyLinearList2,
     * rebuilds the editable step list from macroData (empty when macroData is null), and clears
     * the capture trackers, so the first event is compared against nothing held.
     */
    fun prepareRecordData() {
        viewModelScope.launch {
            val current = _macroUIState.value
            val editList = convertMacroDataToRecordingList(
                macroData = current.macroData,
                supportKeyList = current.supportKeyList
            )
            _macroUIState.update { state ->
                state.copy(
                    recordKeyLinearList2 = state.recordKeyLinearList,
                    editKeyLinearListCache = editList,
                    canUndoDragWhileRecording = false,
                    canRedoDragWhileRecording = false
                )
            }
            resetMacroCaptureState()
        }
    }

    fun updateMacroRecordState(isRecording: Boolean) {
        viewModelScope.launch { updateMacroRecordStateAction(isRecording) }
    }

    fun applyMacroSettings() {
        viewModelScope.launch {
            applyMacroSettingsInternal()
        }
    }

    /**
     * Writes every slot that has data and support keys, step by step, followed by that slot's
     * cycle time. An empty payload list counts as success, and the state is left unchanged.
     */
    private suspend fun applyMacroSettingsInternal(): Boolean {
        val state = _macroUIState.value
        val payloads = buildMacroWritePayloads(state)
        if (payloads.isEmpty()) {
            Log.w(TAG, "applyMacroSettings: no macro entries to write")
            return true
        }
        return try {
            var success = true
            val updatedMacroDataMap = state.macroDataMap.toMutableMap()

            // forEach cannot break, so after the first failure the success flag turns the
            // remaining iterations into no-ops.
            payloads.forEach { payload ->
                if (!success) return@forEach

                // Keyless steps are folded into the intervals of the steps around them, so
                // stepIndex below counts only steps that carry keys.
                val transmissionSteps = buildMacroTransmissionSteps(payload.macroData, payload.supportKeys)

                transmissionSteps.forEachIndexed { stepIndex, step ->
                    if (!success) return@forEachIndexed

                    // Keep time is clamped to 20..60000 ms, so 10 becomes 20; the interval only
                    // has a floor of 0.
                    val clampedKeepTime = step.keepTime.coerceIn(
                        MIN_MACRO_STEP_KEEP_TIME,
                        MAX_MACRO_STEP_KEEP_TIME
                    )
                    val clampedIntervalTime = step.intervalTime.coerceAtLeast(MIN_MACRO_STEP_INTERVAL_TIME)

                    if (step.childKeys.isNotEmpty()) {
                        // The slot's SDK code identifies the macro, the step position is the
                        // index, and burstMode is sent as the cycle value, with 1 when it is null.
                        val ok = gMacroProfileRepository.setMacroKey(
                            value = payload.keyCode,
                            index = stepIndex,
                            cycle = payload.macroData.burstMode ?: 1,
                            keepTime = clampedKeepTime,
                            intervalTime = clampedIntervalTime,
                            childKeys = step.childKeys
                        )
                        if (!ok) {
                            success = false
                            Log.e(
                                TAG,
                                "applyMacroSettings: setMacroKey failed at macro ${payload.keyCode}, step $stepIndex"
                            )
                        }
                    }
                }

                if (success) {
                    // The cycle time is sent once, after all steps of the slot, with 0 when it is
                    // null.
                    val ok = gMacroProfileRepository.setMacroCycleTime(
                        keyCode = payload.keyCode,
                        cycleTime = payload.macroData.cycleTime ?: 0
                    )
                    if (!ok) {
                        success = false
                        Log.e(
                            TAG,
                            "applyMacroSettings: setMacroCycleTime failed for macro ${payload.keyCode}"
                        )
                    }
                }

                if (success) {
                    // Only slots that were written in full are copied into the map that will
                    // replace macroDataMap.
                    updatedMacroDataMap[payload.type] = payload.macroData.clone()
                }
            }

            if (success) {
                val selectedType = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.first
                // Compare-and-set loop: if another coroutine changed the macro state in the
                // meantime, the loop reads it again and retries. Changes to other fields are kept,
                // while the fields written here win.
                while (true) {
                    val current = _macroUIState.value
                    // When no slot is selected, the current macroData and originalMacroData are
                    // kept.
                    val selectedMacroData = selectedType
                        ?.let { updatedMacroDataMap[it] }
                        ?.clone()
                        ?: current.macroData
                    val selectedOriginalMacroData = selectedType
                        ?.let { updatedMacroDataMap[it] }
                        ?.clone()
                        ?: current.originalMacroData

                    if (_macroUIState.compareAndSet(
                            current,
                            current.copy(
                                isMacroChanged = false,
                                macroData = selectedMacroData,
                                originalMacroData = selectedOriginalMacroData,
                                macroDataMap = updatedMacroDataMap
                            )
                        )
                    ) {
                        break
                    }
                }
            }

            success
        } catch (exception: Exception) {
            // A thrown error reports failure, and the macro state is left unchanged, even for
            // slots written before the error.
            Log.e(TAG, "applyMacroSettings: error while writing macro data", exception)
            false
        }
    }

    fun resetMacroSettings() {
        viewModelScope.launch {
            val state = _macroUIState.value

            // Every slot gets an empty macro with burst mode 1 and cycle time 0, using its SDK
            // code as macroIndex. Nothing is sent to the device here, and macroSupportKeyMap is
            // kept, so a later apply still builds payloads for the slots.
            val defaultMacroDataMap = state.macroKeyIndexes.associate { (type, segmentIndex) ->
                type to MacroData(
                    macroData = emptyList(),
                    macroIndex = segmentIndex,
                    stepNumber = 0,
                    burstMode = 1,
                    cycleTime = 0
                )
            }

            val selectedType = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.first
            val selectedDefaultMacroData = selectedType?.let { type ->
                defaultMacroDataMap[type]
            }

            // The same compare-and-set loop as in applyMacroSettingsInternal, so a concurrent
            // change to unrelated fields is not overwritten.
            while (true) {
                val current = _macroUIState.value
                if (
                    _macroUIState.compareAndSet(
                        current,
                        current.copy(
                            isMacroChanged = true,
                            childKeyList = emptyList(),
                            supportKeyList = emptyList(),
                            selectedKeyList = emptyList(),
                            isPlaying = false,
                            macroData = selectedDefaultMacroData,
                            originalMacroData = selectedDefaultMacroData,
                            macroDataMap = defaultMacroDataMap
                        )
                    )
                ) {
                    break
                }
            }
        }
    }

    // ==================== 管理页面数据 ====================

    fun updateMacroLoopState(burstMode : Int , loopInterval : Int) {
        // Sets burst mode and loop interval for the selected slot in both macroData and the map,
        // and stores the same value as originalMacroData. A missing slot makes this a no-op.
        viewModelScope.launch {
            val currentState = _macroUIState.value

            // 从 macroKeyIndexes 取出当前分段对应的宏按键
            val pairInfo = currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex) ?: return@launch
            val realMacroIndex = pairInfo.first

            // 1. 获取宏的最大限制
            val integer = if (currentState.maxCycleTime <= 0) null else currentState.maxCycleTime
            // A non-positive maxCycleTime in state falls back to maxCycleTimeLimit. The interval
            // is then clamped to 5..max, so 2 becomes 5, and 30000 becomes 20475 under the default
            // limit.
            val maxLoopTime = integer ?: maxCycleTimeLimit

            // 2. 校验并修正 loopInterval (不小于 5，且不超过 maxLoopTime)
            val validLoopInterval = loopInterval.coerceIn(5, maxLoopTime)

            // 3. 获取对应 realMacroIndex 的当前数据，而不盲目依赖全局 macroData
            val currentMacroMap = currentState.macroDataMap.toMutableMap()
            val baseData = currentMacroMap[realMacroIndex]
                ?: currentState.macroData // 降级处理

            // 4. 构建修改后的新数据
            val newMacroData = baseData?.copy(
                burstMode = burstMode,
                cycleTime = validLoopInterval
            )

            // When neither the map nor macroData has data for the slot, nothing changes.
            if (newMacroData != null) {
                // 5. 以 realMacroIndex 为 key 重新写入 Map
                currentMacroMap[realMacroIndex] = newMacroData

                // 6. 统一更新 UI State
                _macroUIState.update {
                    it.copy(
                        isMacroChanged = true,
                        loopInterval = validLoopInterval,
                        loopMode = burstMode,
                        macroData = newMacroData,
                        macroDataMap = currentMacroMap,
                        originalMacroData = newMacroData.clone()
                    )
                }
            }
        }
    }

    fun updateCurrentMacroSelectProfile(macroProfile: MacroProfile) {
        viewModelScope.launch {
            updateCurrentMacroSelectProfileAction()
        }
    }

    fun readCurrentMacroProfile() {
        viewModelScope.launch {
            readCurrentMacroProfileAction()
        }
    }

    /**
     * Leaves test mode first. exitMacroTestMode returns early without resetting the trackers when
     * test mode was never entered, so the reset here covers that case.
     */
    fun cancelMacroRecording() {
        viewModelScope.launch {
            exitMacroTestMode()
            resetMacroCaptureState()
            _macroUIState.update { it.copy(recordingKeyLinearList = emptyList(), recordingKeyList = emptyList(), isRecording = false, isCapturing = false) }
        }
    }

    fun updateMacroData() {
        // Turns the edited recordingKeyList back into MacroData for the selected slot. It returns
        // without change when there is no slot, no step or no support key.
        viewModelScope.launch {
            val currentState = _macroUIState.value

            // 1. 获取当前选中分段对应的宏
            val pairInfo = currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex) ?: return@launch
            val realMacroIndex = pairInfo.first

            // 2.获取当前状态中的数据
            val stepInfo = currentState.recordingKeyList
            if (stepInfo.isEmpty()) return@launch

            // 3. 获取当前的按键顺序
            val keyList : List<GamepadKey> = currentState.supportKeyList
            if (keyList.isEmpty()) return@launch

            // 4. 获取当下用户正在编辑的数据作为基础
            // 优先拿全局正在编辑的，拿不到再拿 Map 里的，确保保留 burstSpeed 等全局配置
            val baseMacroData = currentState.macroData
                ?: currentState.macroDataMap[realMacroIndex]

            // 构建MacroData
            val newMacroData = convertRecordListToMacroData(stepInfo, keyList, pairInfo.second , baseMacroData)

            // 5. 生成两个列表：线性事件列表与按步骤分组的录制列表
            val newStepList = convertMacroDataToRecordList(newMacroData, keyList)
            // Both lists are rebuilt from the stored form rather than from the edited steps.
            // Durations therefore come back clamped, and the lists show only key changes between
            // steps.
            val newRecordingList = convertMacroDataToRecordingList(newMacroData, keyList)

            _macroUIState.update { oldState ->
                val newMap = oldState.macroDataMap.toMutableMap().apply {
                    this[realMacroIndex] = newMacroData.clone()
                }

                oldState.copy(
                    isMacroChanged = true,
                    recordKeyLinearList = newStepList,
                    recordingKeyLinearList = newStepList,
                    recordingKeyList = newRecordingList,
                    originalMacroData = newMacroData.clone(),
                    macroData = newMacroData.clone(),
                    macroDataMap = newMap
                )
            }
        }
    }

    /**
     * 调整宏步骤持续时间
     * @param stepDuration 时间调整毫秒数
     * @param stepIndex 步骤序号
     */
    fun adjustMacroStepDuration(stepDuration: Long,stepIndex : Int) {
        // Adds stepDuration, which may be negative, to one step and clamps the result to 20..60000
        // ms: 100 plus -150 gives 20.
        viewModelScope.launch {
            if(_macroUIState.value.recordingKeyList.isEmpty()) return@launch
            val newRecordingList = _macroUIState.value.recordingKeyList.toMutableList()
            val newRecordingLinearList = _macroUIState.value.recordingKeyLinearList
            // 确保持续时间在合理范围内（20ms到60000ms）
            newRecordingList[stepIndex] = newRecordingList[stepIndex].copy(duration = (newRecordingList[stepIndex].duration + stepDuration).coerceIn(20, 60000))

            // The linear entries of that step get the same adjustment, each clamped on its own.
            val newLinearList = newRecordingLinearList.map {
                if (it.stepIndex == stepIndex) {
                    val newDuration = it.duration + stepDuration
                    // 确保持续时间在合理范围内（20ms到60000ms）
                    it.copy(duration = newDuration.coerceIn(20,60000))
                } else {
                    it
                }
            }.toMutableList()
            _macroUIState.update {
                it.copy(recordingKeyLinearList = newLinearList, recordingKeyList = newRecordingList)
            }
        }
    }

    /**
     * Sets the pause after step afterStepIndex (null: before the first step) as an empty step of
     * that duration; a duration of zero or less removes the pause.
     */
    fun setMacroIntervalDuration(duration: Long, afterStepIndex: Int?) {
        viewModelScope.launch {
            val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
            // The target position is the one after afterStepIndex: null gives 0 and 2 gives 3. It
            // is clamped to the list size, so a pause can be appended at the end.
            val targetIndex = ((afterStepIndex ?: -1) + 1).coerceIn(0, recordingList.size)
            // A pause is a step with no shown keys. Only such a step at the target position is
            // edited or removed.
            val pause = recordingList.getOrNull(targetIndex)?.takeIf { it.displayKeyStateList.isEmpty() }
            val limit = _macroUIState.value.maxIntervalTime.toLong()
            // A duration of zero or less removes an existing pause; with no pause there, the list
            // is committed unchanged. An existing pause gets the new duration clamped to
            // 20..limit. Otherwise a new pause is inserted unless 60 steps exist.
            when {
                duration <= 0 -> if (pause != null) recordingList.removeAt(targetIndex)
                pause != null -> recordingList[targetIndex] = pause.copy(duration = duration.coerceIn(20, limit))
                // return@launch with the update expression sets the flag and skips the commit.
                recordingList.size >= 60 -> return@launch _macroUIState.update { it.copy(isMaximumStepReached = true) }
                else -> recordingList.add(targetIndex, MacroStepInfo(emptyList(), 0L, duration.coerceIn(20, limit)))
            }
            commitMacroRecordingList(recordingList)
        }
    }

    /** Inserts a step of the given keys after step afterStepIndex (null: at the front). */
    fun insertManualMacroStep(keyStateList: List<Pair<GamepadKey, MacroKeyState>>, afterStepIndex: Int?) {
        viewModelScope.launch {
            val state = _macroUIState.value
            val recordingList = state.recordingKeyList.toMutableList()
            // At 60 steps, only the flag is set and no step is added.
            if (recordingList.size >= 60) return@launch _macroUIState.update { it.copy(isMaximumStepReached = true) }
            // Only supported keys that are not released are kept, one entry per key, and the first
            // entry for a key wins.
            val keys = keyStateList.filter { (key, keyState) -> key in state.supportKeyList && !keyState.isReleased }
                .distinctBy { it.first }
            val insertIndex = ((afterStepIndex ?: -1) + 1).coerceIn(0, recordingList.size)
            // A step with keys lasts 200 ms. An empty step gets 0 ms and then shows as a pause.
            recordingList.add(insertIndex, MacroStepInfo(keys, 0L, if (keys.isEmpty()) 0L else 200L))
            commitMacroRecordingList(recordingList)
        }
    }

    /** Deletes a step; a deleted key step takes the pauses right after it along. */
    fun deleteMacroStep(stepIndex: Int) {
        viewModelScope.launch {
            val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
            // When removeStepWithItsPauses returns false, no state is written.
            if (!recordingList.removeStepWithItsPauses(stepIndex)) return@launch
            commitMacroRecordingList(recordingList)
        }
    }

    /** Stores the edited steps and the linear list drawn from them (one entry per shown key). */
    private fun commitMacroRecordingList(recordingList: List<MacroStepInfo>) {
        // stepIndex is the position in the new list, so every commit renumbers the linear entries
        // after inserts and deletes. Pauses add no linear entries.
        val linearList = recordingList.flatMapIndexed { stepIndex, step ->
            step.displayKeyStateList.map { MacroRecordLinearData(it.first, it.second, step.timestamp, step.duration, stepIndex) }
        }
        _macroUIState.update {
            it.copy(
                recordingKeyList = recordingList,
                recordingKeyLinearList = linearList,
                isMaximumStepReached = recordingList.size >= 60
            )
        }
    }

    /**
     * 将macroData转换成MacroRecordLinearData格式的列表，用于回显实际记录的宏数据
     */
    private fun convertMacroDataToRecordList(macroData: MacroData, supportKeyList : List<GamepadKey>): List<MacroRecordLinearData> {
        if(supportKeyList.isEmpty()) return emptyList()
        val recordList = mutableListOf<MacroRecordLinearData>()
        var lastStepStateList: List<Pair<GamepadKey, MacroKeyState>> = emptyList() // 记录上一个步骤的状态

        // Each step's raw state array is zipped with supportKeyList by position. zip stops at the
        // shorter of the two, so extra values or keys are dropped. L3D and R3D values decode as
        // joystick directions, and all others as key states.
        macroData.macroData.forEachIndexed { stepIndex, step ->
            val stepStateList = supportKeyList.zip(step.stepStateList).map { (key, state) ->
                if (key == GamepadKey.L3D || key == GamepadKey.R3D) Pair(key, MacroKeyState.Joystick(JoystickState.fromInt(state)))
                else Pair(key, MacroKeyState.Normal(GamepadKeyState.fromInt(state)))
            }

            // 过滤逻辑：过滤重复的 RELEASED 状态，只保留 PRESSED 或状态变化
            val lastPressKeys = lastStepStateList.filter {
                !it.second.isReleased
            }

            // 保留新按下的按键，以及上一步处于按下状态且状态发生变化的按键
            val filtPressKeys = stepStateList.filter { (key, state) ->
                val isPressed = !state.isReleased && !lastPressKeys.any { it.first == key }
                // A key is listed when it becomes pressed, or when it was held in the previous
                // step and its state now differs, which covers releases and direction changes. For
                // example, A held in steps 0 and 1 appears only in step 0; released in step 2, it
                // appears there as RELEASED.
                val isReleased = lastPressKeys.any { it.first == key && it.second != state }
                isPressed || isReleased
            }

            // 将过滤后的状态转换回 MacroRecordLinearData
            val intermediateData = filtPressKeys.map { (key, state) ->
                MacroRecordLinearData(
                    timestamp = 0L,
                    duration = step.stepTime,
                    key = key,
                    state = state,
                    stepIndex = stepIndex,
                )
            }
            // 记录当前步骤的状态作为下一个步骤的参考
            lastStepStateList = stepStateList.map { Pair(it.first, it.second) }
            // A step whose keys all carry over unchanged adds no entries, but stepIndex still
            // counts it.
            recordList.addAll(intermediateData)
        }

        return recordList
    }

    /**
     * Uses the same filtering as convertMacroDataToRecordList, but yields one MacroStepInfo per
     * step, including steps whose filtered list is empty; those show as pauses. Timestamps are 0,
     * and a null macroData gives an empty list.
     */
    private fun convertMacroDataToRecordingList(macroData: MacroData?, supportKeyList : List<GamepadKey>): List<MacroStepInfo> {
        val recordList = mutableListOf<MacroStepInfo>()
        var lastStepStateList: List<Pair<GamepadKey, MacroKeyState>> = emptyList() // 记录上一个步骤的状态
        macroData?.macroData?.forEach { step ->
            val stepStateList = supportKeyList.zip(step.stepStateList).map { (key, state) ->
                if (key == GamepadKey.L3D || key == GamepadKey.R3D) {
                    Pair(key, MacroKeyState.Joystick(JoystickState.fromInt(state))) }
                else Pair(key, MacroKeyState.Normal(GamepadKeyState.fromInt(state)))
            }

            // 过滤逻辑：过滤重复的 RELEASED 状态，只保留 PRESSED 或状态变化
            val lastPressKeys = lastStepStateList.filter {
                !it.second.isReleased
            }

            // 保留新按下的按键，以及上一步处于按下状态且状态发生变化的按键
            val filtPressKeys = stepStateList.filter { (key, state) ->
                val isPressed = !state.isReleased && !lastPressKeys.any { it.first == key }
                val isReleased = lastPressKeys.any { it.first == key && it.second != state }
                isPressed || isReleased
            }

            // 录制列表的实际顺序
            recordList.add(MacroStepInfo(filtPressKeys, 0, step.stepTime))
            // 记录当前步骤的状态作为下一个步骤的参考
            lastStepStateList = stepStateList
        }
        return recordList
    }

    /**
     * Durations are clamped to 20..60000 ms. Each step becomes a full state array in
     * supportKeyList order, with 0 for every key the step does not list.
     */
    private fun convertRecordListToMacroData(
        recordList: List<MacroStepInfo>,
        supportKeyList: List<GamepadKey>,
        macroIndex: Int,
        baseMacroData: MacroData?
    ): MacroData {
        val converted = recordList.map { stepInfo ->
            val duration = max(20L, min(60000L, stepInfo.duration))
            stepInfo.copy(duration = duration)
        }

        val macroSteps = converted.map { step ->
            val keyStates = IntArray(supportKeyList.size) { 0 }
            step.keyStateList.forEach { (key, state) ->
                val index = supportKeyList.lastIndexOf(key)
                if (index != -1) keyStates[index] = state.rawValue
            }
            MacroStep(stepStateList = keyStates.toList(), stepTime = step.duration)
        }

        // cycleTime and burstMode come from the base data and are null when there is none.
        return MacroData(
            macroData = macroSteps,
            macroIndex = macroIndex,
            cycleTime = baseMacroData?.cycleTime,
            burstMode = baseMacroData?.burstMode,
            stepNumber = macroSteps.size
        )
    }

    /**
     * Sets the last recorded step's duration to the time since it started, floored to 5 ms, so
     * 1234 ms becomes 1230. The value is capped at the keep limit, and reaching that limit stops
     * recording.
     */
    internal fun updateLastKeyDuration() {
        val currentState = _macroUIState.value
        val recordingList = currentState.recordingKeyList.toMutableList()
        val recordingLinearList = currentState.recordingKeyLinearList.toMutableList()
        val currentTime = System.currentTimeMillis()
        val lastTime = recordingList.lastOrNull()?.timestamp ?: return

        // Durations are rounded down to a multiple of 5 ms
        val durationRaw = (currentTime - lastTime) / 5 * 5
        // A non-positive maxKeepTime in state falls back to maxKeepTimeLimit.
        val limit = currentState.maxKeepTime.takeIf { it > 0 }
            ?.toLong()
            ?: maxKeepTimeLimit.toLong()
        val duration = min(durationRaw, limit)

        val lastIndex = recordingList.lastIndex
        recordingList[lastIndex] = recordingList.last().copy(duration = duration)

        val updatedLinearList = recordingLinearList.map {
            // The linear entries of the last step get the same duration, matched by stepIndex.
            if (it.stepIndex == recordingList.lastIndex) it.copy(duration = duration) else it
        }.toMutableList()

        _macroUIState.update {
            it.copy(
                recordingKeyLinearList = updatedLinearList,
                recordingKeyList = recordingList
            )
        }

        if (durationRaw >= limit) stopRecordingDueToLimit()
    }

    /**
     * Adds one recorded step per controller event that changes something. It ignores events
     * outside a recording or with no support keys, and it closes the previous step by setting its
     * duration to the elapsed time.
     */
    private fun parseKeyListIntoRecordList(keyList: List<GamepadKeyInfo>) {
        val currentState = _macroUIState.value
        if (!currentState.isRecording || currentState.supportKeyList.isEmpty()) return

        val recordingList = currentState.recordingKeyList.toMutableList()
        var recordingLinearList = currentState.recordingKeyLinearList.toMutableList()

        val mapped = GamepadKeyParser.parseMacroKeyState(keyList)
        val currentTime = System.currentTimeMillis()
        val lastTime = recordingList.lastOrNull()?.timestamp
        // A non-positive interval limit in state falls back to maxIntervalTimeLimit.
        val limit = currentState.maxIntervalTime.takeIf { it > 0} ?: maxIntervalTimeLimit

        // An event with nothing mapped only checks the idle time since the last step; when that
        // reaches the interval limit, recording stops.
        if (mapped.isEmpty()) {
            if (lastTime != null && (currentTime - lastTime) / 5 * 5 >= limit) {
                stopRecordingDueToLimit()
            }
            return
        }

        // The newest step's states of the analog keys, used below to drop repeated values and
        // releases of inputs that were never recorded.
        val lastL3D = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.L3D }?.second
        val lastR3D = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.R3D }?.second
        val lastL2 = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.L2 }?.second
        val lastR2 = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.R2 }?.second

        // Released keys from the accepted list are collected, so they are not carried over as
        // still held. Digital keys pass the filter when supported; analog keys also need a change.
        val releaseKeys = mutableListOf<GamepadKey>()

        // Analog keys are only recorded when their state actually changes
        val validList = mapped.filter { (key, value) ->
            key in currentState.supportKeyList &&
                    !(key == GamepadKey.L2 && value.isReleased && lastL2 == null) &&
                    !(key == GamepadKey.R2 && value.isReleased && lastR2 == null) &&
                    !(key == GamepadKey.L3D && value.isReleased && lastL3D == null) &&
                    !(key == GamepadKey.R3D && value.isReleased && lastR3D == null) &&
                    !(key == GamepadKey.L2 && lastL2 == value) &&
                    !(key == GamepadKey.R2 && lastR2 == value) &&
                    !(key == GamepadKey.L3D && lastL3D == value) &&
                    !(key == GamepadKey.R3D && lastR3D == value)
        }.also {
            it.filter { item -> item.second.isReleased }.forEach { item ->
                releaseKeys.add(item.first)
            }
        }

        // An event that only repeats analog values adds no step and leaves the previous duration
        // open.
        if (validList.isEmpty()) return

        // Keys still held from the previous step carry over into the new step
        val lastPressed = recordingList.lastOrNull()?.keyStateList?.filter { state ->
            !validList.map { it.first }.contains(state.first)
                    && !state.second.isReleased
                    && !releaseKeys.contains(state.first)
        }

        // The new step lists the changed keys first, then the keys carried over, so each step
        // holds the full set of keys currently held.
        val newKeyList = validList.toMutableList()
        lastPressed?.let { newKeyList.addAll(it) }

        // The previous step's duration becomes the gap until now, floored to 5 ms, without the cap
        // used in updateLastKeyDuration.
        if (lastTime != null) {
            val dur = (currentTime - lastTime) / 5 * 5
            recordingList[recordingList.lastIndex] = recordingList.last().copy(duration = dur)
            recordingLinearList = recordingLinearList.map {
                if (it.stepIndex == recordingList.lastIndex) it.copy(duration = dur) else it
            }.toMutableList()
        }

        // Linear entries are added only for the changed keys, with stepIndex equal to the index
        // the new step is about to take.
        recordingLinearList.addAll(validList.map {
            MacroRecordLinearData(
                key = it.first,
                state = it.second,
                timestamp = currentTime,
                duration = 0L,
                stepIndex = recordingList.size
            )
        })

        recordingList.add(MacroStepInfo(keyStateList = newKeyList, timestamp = currentTime, duration = 0L))

        // The flag is raised once the list holds 60 steps.
        _macroUIState.update {
            it.copy(
                recordingKeyLinearList = recordingLinearList,
                recordingKeyList = recordingList,
                isMaximumStepReached = recordingList.size >= 60
            )
        }
    }

    /**
     * Listener for controller test-mode events, ignored unless recording. Digital keys arrive as
     * the full set of codes currently held, so presses and releases are found by set difference.
     */
    private fun handleTestModeEvent(response: TestModeEventRsp?) {
        if (!_macroUIState.value.isRecording) return
        val event = response?.testModeEvent ?: return

        val keyList = mutableListOf<GamepadKeyInfo>()
        // Each code passes through NormalManager.getLatestCode, and the raw code is kept when that
        // call throws. Codes without a GamepadKey are dropped.
        val currentKeys = response.keys.orEmpty()
            .map { runCatching { NormalManager.getLatestCode(it) }.getOrDefault(it) }
            .mapNotNull { GMacroSDKAdapter.convertToGamepadKey(it) }
            .toSet()

        // A held set of {A, B} before and {B, X} now gives presses {X} and releases {A}.
        val pressKeys = currentKeys - lastMacroPressedKeys
        val releaseKeys = lastMacroPressedKeys - currentKeys
        pressKeys.forEach { keyList.add(GamepadKeyInfo.Normal(GamepadKeyState.PRESSED, it)) }
        releaseKeys.forEach { keyList.add(GamepadKeyInfo.Normal(GamepadKeyState.RELEASED, it)) }
        lastMacroPressedKeys = currentKeys

        // Analog readings produce an event only when their pressed state or direction changes.
        buildTriggerEvent(GamepadKey.L2, event.leftKeyLTwoValue)?.let { keyList.add(it) }
        buildTriggerEvent(GamepadKey.R2, event.rightKeyRTwoValue)?.let { keyList.add(it) }
        buildJoystickEvent(GamepadKey.L3D, event.leftRockerXValue, event.leftRockerYValue)?.let { keyList.add(it) }
        buildJoystickEvent(GamepadKey.R3D, event.rightRockerXValue, event.rightRockerYValue)?.let { keyList.add(it) }

        if (keyList.isEmpty()) return
        parseKeyListIntoRecordList(keyList)
    }

    /**
     * Pressed means a reading above 10, so 11 presses and 10 releases. The flag for that side is
     * updated before returning, so a second identical reading gives null.
     */
    private fun buildTriggerEvent(key: GamepadKey, value: Int): GamepadKeyInfo.Trigger? {
        val pressed = value > 10
        val last = if (key == GamepadKey.L2) lastLeftTriggerPressed else lastRightTriggerPressed
        if (pressed == last) return null

        if (key == GamepadKey.L2) lastLeftTriggerPressed = pressed
        else lastRightTriggerPressed = pressed

        val keyState = if (pressed) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED
        return GamepadKeyInfo.Trigger(state = keyState, key = key, correctValue = value, originalValue = value)
    }

    /**
     * Produces an event only when the quantized direction changes. A return to the center gives
     * RELEASED, and any direction gives PRESSED with the raw point attached.
     */
    private fun buildJoystickEvent(key: GamepadKey, x: Int, y: Int): GamepadKeyInfo.Joystick? {
        val point = IntOffset(x, y)
        val newState = convertPointToJoystickState(point)
        val last = if (key == GamepadKey.L3D) lastLeftJoystickState else lastRightJoystickState
        if (newState == last) return null

        if (key == GamepadKey.L3D) lastLeftJoystickState = newState
        else lastRightJoystickState = newState

        val keyState = if (newState == JoystickState.RELEASED) GamepadKeyState.RELEASED else GamepadKeyState.PRESSED
        return GamepadKeyInfo.Joystick(
            state = keyState,
            key = key,
            originalPointValue = point,
            correctPointValue = point,
        )
    }

    // Maps a stick position (centre 128) to one of eight directions, with a dead zone of 50
    private fun convertPointToJoystickState(point: IntOffset): JoystickState {
        val centerX = 128; val centerY = 128
        val dx = point.x - centerX; val dy = point.y - centerY
        // The stick stays released only while both offsets are under 50. For example, (170, 140)
        // gives dx 42 and dy 12, which stays released.
        if (abs(dx) < 50 && abs(dy) < 50) return JoystickState.RELEASED
        // Adding pi moves the atan2 range from -pi..pi to 0..2pi; dividing by pi/4 and rounding
        // then picks the nearest of nine values, where 0 and 8 both mean left. (0, 128) gives 2pi
        // and octant 8, LEFT. (128, 0) gives dy -128, pi/2 and octant 2, UP.
        val angle = atan2(dy.toDouble(), dx.toDouble()) + Math.PI
        val octant = (angle / (Math.PI / 4)).roundToInt()
        return when (octant) {
            0, 8 -> JoystickState.LEFT
            1 -> JoystickState.LEFT_UP
            2 -> JoystickState.UP
            3 -> JoystickState.RIGHT_UP
            4 -> JoystickState.RIGHT
            5 -> JoystickState.RIGHT_DOWN
            6 -> JoystickState.DOWN
            7 -> JoystickState.LEFT_DOWN
            else -> JoystickState.RELEASED
        }
    }

    /**
     * Returns true without a call when test mode is already on. The flag is set only when the
     * switch reports success; an exception is logged and gives false.
     */
    internal suspend fun enterMacroTestMode(): Boolean {
        if (isMacroTestModeEnabled) return true
        return runCatching {
            // Handle mode 130 enters macro test mode
            val handled = gMacroProfileRepository.switchHandleMode(130)
            if (handled) {
                isMacroTestModeEnabled = true
            }
            handled
        }.onFailure {
            Log.e(TAG, "enterMacroTestMode failed", it)
        }.getOrDefault(false)
    }

    /**
     * Does nothing when the flag is off. The flag is cleared once the switch call returns,
     * whatever it returned, and stays set if the call throws. The capture trackers are reset in
     * both cases.
     */
    internal suspend fun exitMacroTestMode() {
        if (!isMacroTestModeEnabled) return
        runCatching {
            // Handle mode 132 leaves macro test mode
            gMacroProfileRepository.switchHandleMode(132)
            isMacroTestModeEnabled = false
        }.onFailure {
            Log.e(TAG, "exitMacroTestMode failed", it)
        }
        resetMacroCaptureState()
    }

    /**
     * Clears the last-seen states, so the next event is compared against no held keys, released
     * triggers and centered sticks.
     */
    internal fun resetMacroCaptureState() {
        lastMacroPressedKeys = emptySet()
        lastLeftTriggerPressed = false
        lastRightTriggerPressed = false
        lastLeftJoystickState = JoystickState.RELEASED
        lastRightJoystickState = JoystickState.RELEASED
    }

    /**
     * Launched, so the caller returns first. isRecording turns false only after test mode is left,
     * and isMaximumStepReached is set for time limits as well as for step limits.
     */
    private fun stopRecordingDueToLimit() {
        viewModelScope.launch {
            exitMacroTestMode()
            _macroUIState.update { state ->
                state.copy(
                    isRecording = false,
                    isMaximumStepReached = true,
                )
            }
        }
    }

    private fun expandSupportKeyValue(value: Int): List<GamepadKey> {
        // 208 stands for the whole D-pad
        if (value == 208) {
            return listOf(
                GamepadKey.Up,
                GamepadKey.Down,
                GamepadKey.Left,
                GamepadKey.Right,
            )
        }
        // A code without a GamepadKey gives an empty list, so flatMap drops it.
        return GMacroSDKAdapter.convertToGamepadKey(value)?.let { listOf(it) } ?: emptyList()
    }

    /**
     * Each step with keys becomes one device step that keeps its time as keep time, and the time
     * of keyless steps is added to the interval of the keyed step before them. Steps A 100, empty
     * 300, empty 200, B 50 give A with keep 100 and interval 500, and B with keep 50 and interval
     * 0. Keyless steps before the first keyed step have no earlier step to join.
     */
    private fun buildMacroTransmissionSteps(
        macroData: MacroData,
        supportKeyList: List<GamepadKey>,
    ): List<MacroTransmissionStep> {
        val result = mutableListOf<MacroTransmissionStep>()
        var carryIntervalTimeMs = 0
        val joystickStateMap = linkedMapOf<GamepadKey, JoystickState>()

        for (step in macroData.macroData) {
            val sdkKeys = extractChildKeys(step, supportKeyList, joystickStateMap)
            // Steps without pressed keys are folded into the previous step's interval
            if (sdkKeys.isEmpty()) {
                carryIntervalTimeMs = (carryIntervalTimeMs + step.stepTime.toInt())
                    .coerceAtMost(maxIntervalTimeLimit)
                continue
            }

            if (result.isNotEmpty()) {
                val lastStep = result.last()
                result[result.lastIndex] = lastStep.copy(
                    intervalTime = (lastStep.intervalTime + carryIntervalTimeMs)
                        .coerceIn(0, maxIntervalTimeLimit)
                )
            }

            result.add(
                MacroTransmissionStep(
                    step.stepTime.toInt().coerceIn(MACRO_KEEP_TIME_STEP_MS, maxKeepTimeLimit),
                    0,
                    sdkKeys,
                )
            )
            carryIntervalTimeMs = 0
        }

        // Trailing pauses go onto the last keyed step, with the total capped at the interval
        // limit.
        if (result.isNotEmpty() && carryIntervalTimeMs > 0) {
            val lastStep = result.last()
            result[result.lastIndex] = lastStep.copy(
                intervalTime = (lastStep.intervalTime + carryIntervalTimeMs)
                    .coerceIn(0, maxIntervalTimeLimit)
            )
        }
        return result
    }

    /**
     * Builds the SDK codes held in one step. Each position in the state array belongs to the key
     * at that position in supportKeyList, and missing positions count as 0. A stick adds one
     * direction code unless released; other keys add their SDK code when the state is above 0.
     */
    private fun extractChildKeys(
        step: MacroStep,
        supportKeyList: List<GamepadKey>,
        lastJoystickStates: MutableMap<GamepadKey, JoystickState>,
    ): IntArray {
        val result = mutableListOf<Int>()
        supportKeyList.forEachIndexed { index, key ->
            val stateValue = step.stepStateList.getOrNull(index) ?: 0

            when (key) {
                GamepadKey.L3D,
                GamepadKey.R3D -> {
                    val nextState = JoystickState.fromInt(stateValue)
                    if (nextState != JoystickState.RELEASED) {
                        mapJoystickStateToSdkKey(key, nextState)?.let(result::add)
                    }
                    lastJoystickStates[key] = nextState
                }

                else -> {
                    if (stateValue > 0) {
                        result.add(GMacroSDKAdapter.convertToSDKKey(key))
                    }
                }
            }
        }
        Log.d(TAG, "extractChildKeys: keys=$supportKeyList state=${step.stepStateList} -> sdk=${result.joinToString()}")
        return result.toIntArray()
    }

    /**
     * Fixed code table per stick and direction. extractChildKeys skips released sticks, so the
     * RELEASED entries are not reached from there.
     */
    private fun mapJoystickStateToSdkKey(key: GamepadKey, state: JoystickState): Int? {
        return when (key) {
            GamepadKey.L3D -> when (state) {
                JoystickState.RELEASED -> 224
                JoystickState.UP -> 227
                JoystickState.RIGHT_UP -> 230
                JoystickState.RIGHT -> 226
                JoystickState.RIGHT_DOWN -> 232
                JoystickState.DOWN -> 228
                JoystickState.LEFT_DOWN -> 231
                JoystickState.LEFT -> 225
                JoystickState.LEFT_UP -> 229
            }

            GamepadKey.R3D -> when (state) {
                JoystickState.RELEASED -> 240
                JoystickState.UP -> 243
                JoystickState.RIGHT_UP -> 246
                JoystickState.RIGHT -> 242
                JoystickState.RIGHT_DOWN -> 248
                JoystickState.DOWN -> 244
                JoystickState.LEFT_DOWN -> 247
                JoystickState.LEFT -> 241
                JoystickState.LEFT_UP -> 245
            }

            else -> null
        }
    }

    /**
     * One payload per slot: the selected slot takes the edited macroData, and the others take
     * their map entry. Slots with no data or no support keys are skipped, and the data is cloned,
     * so later state edits do not change what is being written.
     */
    private fun buildMacroWritePayloads(state: GMMacroSettingState): List<MacroWritePayload> {
        val result = mutableListOf<MacroWritePayload>()
        val selectedSlot = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.first

        state.macroKeyIndexes.forEach { (supportKeyValue, slotIndex) ->
            val candidate = if (supportKeyValue == selectedSlot) {
                state.macroData
            } else {
                state.macroDataMap[supportKeyValue]
            } ?: return@forEach

            val supportKeys = state.macroSupportKeyMap[supportKeyValue] ?: emptyList()
            if (supportKeys.isEmpty()) {
                return@forEach
            }

            result.add(
                MacroWritePayload(
                    supportKeyValue,
                    slotIndex,
                    candidate.clone(),
                    supportKeys,
                )
            )
        }

        return result
    }

    /**
     * A data-class copy alone would share the step list. Here each step gets its own copy of the
     * state list, so edits to one MacroData's steps do not show in the other.
     */
    private fun MacroData.clone(): MacroData {
        return copy(
            macroData = macroData.map { step ->
                step.copy(stepStateList = step.stepStateList.toList())
            }
        )
    }

    fun applyTurboSettings() {
        viewModelScope.launch {
            applyTurboSettingsInternal()
        }
    }

    /**
     * Replaces the turbo entry whose key matches and keeps the speed half of the pair.
     */
    fun updateTurboKey(turboKey: GamepadTurboKey) {
        viewModelScope.launch {
            val index = turboUIState.value.keyTurboData.first.indexOfFirst { it.key == turboKey.key }
            val turboKeys = turboUIState.value.keyTurboData.first.toMutableList()
            turboKeys[index] = turboKey.copy()
            _turboUIState.update {
                it.copy(
                    keyTurboData = turboKeys to turboUIState.value.keyTurboData.second
                )
            }
        }
    }

    /**
     * Only the speed half of the pair changes; the per-key list stays as it is.
     */
    fun updateTurboSpeedValue(turboSpeed: Int) {
        viewModelScope.launch {
            _turboUIState.update {
                it.copy(
                    keyTurboData = turboUIState.value.keyTurboData.first to turboSpeed
                )
            }
        }
    }

    fun resetTurboSettings() {
        // Turns every known turbo key OFF and sets the speed to 20 in both the edited and the
        // original copies, then writes them in a separately launched coroutine.
        viewModelScope.launch {
            _turboUIState.update {
                val originalTurboKeys = it.originalKeyTurboData.first.map { key ->
                    key.copy(
                        state = GamepadTurboKeyState.OFF
                    )
                }
                it.copy(
                    isKeyTurboChanged = false,
                    keyTurboData = originalTurboKeys to 20,
                    originalKeyTurboData = originalTurboKeys to 20
                )
            }

            applyTurboSettings()

        }
    }

    /**
     * Sends one setMacroBurst per key, all with the shared speed. The mode values are AUTO 1, ON 0
     * and OFF 2. The first failure stops the loop, and keys before it keep their new setting on
     * the device.
     */
    private suspend fun applyTurboSettingsInternal(): Boolean {
        return try {
            val (keys, speed) = turboUIState.value.keyTurboData

            var allSuccess = true
            for (turboKey in keys) {
                val keyValue = GMacroSDKAdapter.convertToSDKKey(turboKey.key)
                val mode = when (turboKey.state) {
                    GamepadTurboKeyState.AUTO -> 1
                    GamepadTurboKeyState.ON -> 0
                    GamepadTurboKeyState.OFF -> 2
                }
                val success = gMacroProfileRepository.setMacroBurst(keyValue, mode, speed)
                if (!success) {
                    allSuccess = false
                    Log.e("GMGamepadSettingsViewModel", "Failed to set turbo for key: ${turboKey.key} with state: ${turboKey.state}")
                    break
                }
                // Pause between consecutive burst commands
                delay(30)
            }
            // Only a complete run marks the turbo settings as applied, copying the edited data
            // into originalKeyTurboData.
            if (allSuccess) {
                _turboUIState.update {
                    it.copy(
                        isKeyTurboChanged = false,
                        originalKeyTurboData = it.keyTurboData,
                    )
                }
            }
            allSuccess
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "Error applying turbo settings: ${e.message}")
            false
        }
    }

    /**
     * Uses the left vibration level for both motor fields, and 0 when the config is missing.
     */
    private fun loadOthersData() {
        viewModelScope.launch {
            val left = macroHandleConfig?.macroVibrate?.vibrationLeft ?: 0

            _otherUIState.update {
                it.copy(
                    originalMotorLevel = left,
                    motorLevel = left
                )
            }
        }
    }

    fun applyMotorSettings() {
        viewModelScope.launch {
            applyMotorSettingsInternal()
        }
    }

    /**
     * Sends the single motorLevel as both the left and the right level.
     */
    private suspend fun applyMotorSettingsInternal(): Boolean {
        val success = gMacroProfileRepository.setMacroVibration(
            otherUIState.value.motorLevel,
            otherUIState.value.motorLevel
        )
        if (success) {
            // Third field of the state is kept as it is
            _otherUIState.update {
                it.copy(false, otherUIState.value.motorLevel)
            }
        }
        return success
    }

    fun resetMotorSettings() {
        // Writes straight to the device and updates state only after the device accepts. A failure
        // leaves the state as it was.
        viewModelScope.launch {
            val success = gMacroProfileRepository.setMacroVibration(DEFAULT_MOTOR_LEVEL, DEFAULT_MOTOR_LEVEL)
            if (success) {
                // Both the current and the original level take the default
                _otherUIState.update {
                    it.copy(
                        isOtherSettingChanged = false,
                        motorLevel = DEFAULT_MOTOR_LEVEL,
                        originalMotorLevel = DEFAULT_MOTOR_LEVEL
                    )
                }
            }
        }
    }

    /**
     * 依次应用各项设置到设备，并发出应用结果
     */
    fun applyProfile() {
        // The check and the set run with no suspension point between them, and viewModelScope runs
        // its coroutines on the main thread, so a second call made while an apply is running
        // simply returns.
        viewModelScope.launch {
            if (_isApplyingProfile.value) {
                return@launch
            }
            _isApplyingProfile.value = true
            try {
                // A failed startMacroInfo emits false and returns, and the finally block still
                // clears the flag.
                if (!gMacroProfileRepository.startMacroInfo()) {
                    Log.e(TAG, "applyProfile: startMacroInfo failed")
                    _profileApplyResult.tryEmit(false)
                    return@launch
                }

                // Stops at the first failing step; completeMacroInfo is still sent
                val applyOk = applyKeySettingsInternal() &&
                    applyJoystickSettingsInternal() &&
                    applyTriggerSettingsInternal() &&
                    applyMacroSettingsInternal() &&
                    applyTurboSettingsInternal() &&
                    applyMotorSettingsInternal()
                // The order is keys, joystick, trigger, macro, turbo, motor. Each internal method
                // updates its own original copy when it succeeds, so earlier groups stay marked as
                // applied even when a later one fails.
                val completeOk = gMacroProfileRepository.completeMacroInfo()
                if (!completeOk) {
                    Log.e(TAG, "applyProfile: completeMacroInfo failed")
                }
                val result = applyOk && completeOk
                _profileApplyResult.tryEmit(result)
            } catch (e: Exception) {
                // Exceptions from groups that do not catch their own, such as the joystick,
                // trigger and motor writes, land here. completeMacroInfo is not sent on this path.
                Log.e(TAG, "applyProfile: error while applying profile", e)
                _profileApplyResult.tryEmit(false)
            } finally {
                // Runs on every path, including the early return after startMacroInfo fails.
                _isApplyingProfile.value = false
            }
        }
    }

    /** Restore the controller to its factory defaults. */
    fun resetGamepadSettingsToDefault() {
        viewModelScope.launch {
            // The returned value is not used, and the loaded state is left as it is.
            gMacroProfileRepository.resetFirmware()
        }
    }

    /** Preview a motor intensity locally without writing it to firmware. */
    fun updateMotorIntensityValue(motorIntensity: Int) {
        viewModelScope.launch {
            _otherUIState.update {
                // The changed flag compares against the original level, so moving back to it
                // clears the flag.
                val diff = motorIntensity != it.originalMotorLevel
                it.copy(isOtherSettingChanged = diff, motorLevel = motorIntensity)
            }
        }
    }

    /** Ask the firmware to run a vibration test at the current motor level. */
    fun triggerVibrationTest() {
        viewModelScope.launch {
            // The same level is sent for both motors.
            val leftLevel = otherUIState.value.motorLevel
            val rightLevel = otherUIState.value.motorLevel
            gMacroProfileRepository.vibrationTest(leftLevel, rightLevel)
        }
    }

    // One macro step: hold time, interval and the keys pressed together.
    private data class MacroTransmissionStep(
        val keepTime: Int,
        val intervalTime: Int,
        val childKeys: IntArray
    )

    // Macro data to be written for one key.
    private data class MacroWritePayload(
        val type: MacroKeyType,
        val keyCode: Int,
        val macroData: MacroData,
        val supportKeys: List<GamepadKey>
    )
}
