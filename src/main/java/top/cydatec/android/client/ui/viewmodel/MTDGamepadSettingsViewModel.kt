/*
 * Backs the gamepad settings screens for an MTD device by reading remapping, stick, turbo, RGB
 * light, vibration and sleep settings through MTDManager and exposing each section as a StateFlow.
 * Each section keeps a loaded original and an edited copy. Update functions change the copy and
 * recompute a changed flag against the original. Apply functions convert the copy to a device
 * configuration, write it in a coroutine and, on success, make it the new original. Reset
 * functions overwrite the copy with fixed values and apply it. The messages flow carries null
 * after each successful settings write and text for failures.
 */
package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.MTDCalibrationType
import top.cydatec.android.client.data.MTDDataAdapter
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.MTDProtocolException
import top.cydatec.android.client.data.MTDRGBConfiguration
import top.cydatec.android.client.data.MTDRGBMode
import top.cydatec.android.client.data.MTDRemappingConfiguration
import top.cydatec.android.client.data.MTDStickConfiguration
import top.cydatec.android.client.data.MTDStickCurvePoint
import top.cydatec.android.client.data.MTDTurboConfiguration
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.JoyconSide
import top.cydatec.android.client.data.model.LampLightSettingData
import top.cydatec.android.client.data.model.MotorData
import top.cydatec.android.client.data.model.TurboSpeed
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.data.repositories.ProductRepository
import top.cydatec.android.client.data.MTDResultCode
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.LampLightData

/**
 * ProductRepository is used only for key layout positions; all device reads and writes go through
 * MTDManager, which is accessed statically.
 */
@HiltViewModel
class MTDGamepadSettingsViewModel @Inject constructor(
    private val productRepository: ProductRepository,
) : ViewModel() {
    private var rgbConfiguration: MTDRGBConfiguration? = null

    /**
     * Last stick configuration read from or written to the device. applyJoystickSettings takes
     * compensation from it and writes nothing while it is null.
     */
    private var stickConfiguration: MTDStickConfiguration? = null

    /**
     * Base for turbo writes. applyTurboSettings does nothing until loadTurbo has filled it.
     */
    private var turboConfiguration: MTDTurboConfiguration? = null

    // A null message signals a successful write.
    private val _messages = MutableSharedFlow<String?>(extraBufferCapacity = 16)

    val messages: SharedFlow<String?> = _messages.asSharedFlow()

    private val _keyUIState = MutableStateFlow(KeySettingState())

    val keyUIState: StateFlow<KeySettingState> = _keyUIState.asStateFlow()

    private val _joystickUIState = MutableStateFlow(JoystickSettingState())

    val joystickUIState: StateFlow<JoystickSettingState> = _joystickUIState.asStateFlow()

    private val _turboUIState = MutableStateFlow(KeyTurboSettingState())

    val turboUIState: StateFlow<KeyTurboSettingState> = _turboUIState.asStateFlow()

    private val _lightUIState = MutableStateFlow(LightSettingState())

    val lightUIState: StateFlow<LightSettingState> = _lightUIState.asStateFlow()

    private val _otherUIState = MutableStateFlow(OtherSettingState())

    val otherUIState: StateFlow<OtherSettingState> = _otherUIState.asStateFlow()

    /**
     * Set to true only when reading vibration succeeds and to false when it fails, so motor
     * controls appear only for devices that answer that query.
     */
    private val _showMotorSettings = MutableStateFlow(false)

    val showMotorSettings: StateFlow<Boolean> = _showMotorSettings.asStateFlow()

    /**
     * Full button mapping that was last read or successfully written. applyKeySettings copies it
     * and overwrites only the edited entries, so mappings missing from the key list keep their
     * device values.
     */
    private var remapping = MTDRemappingConfiguration.defaults()

    /**
     * loadKeyPositions runs synchronously before the launches, so the layout fields that
     * loadJoystick copies from the current state are already set. Each section loads in its own
     * coroutine, so one failing read does not block the others.
     */
    init {
        loadKeyPositions()
        viewModelScope.launch { loadRemapping() }
        viewModelScope.launch { loadJoystick() }
        viewModelScope.launch { loadTurbo() }
        viewModelScope.launch { loadLight() }
        viewModelScope.launch { loadOther() }
    }

    // MARK: - 加载
    private fun getSide(): JoyconSide? {
        // Null when no device is connected. loadKeyPositions then enables both sticks, and
        // applyJoystickSettings then writes the left-side values.
        CommonBluetoothManager.currentConnectedDevice?.let {
            return it.joyconSide
        }
        return null
    }

    private fun loadKeyPositions() {
        // Prefers the MTD device info and falls back to the generic Bluetooth manager's info.
        val device = MTDManager.deviceInfoState.value  ?: CommonBluetoothManager.deviceInfoState.value
        val info = productRepository.getGamepadKeyLayerPosition(device)
        _keyUIState.update { it.copy(keyPositions = info) }
        _turboUIState.update { it.copy(keyPositions = info) }
        // Stick centres come from the L3 and R3 keys on the front layer. If the layer or key is
        // missing, the centre defaults to Offset.Zero.
        val leftStickPoint = info[GamepadKeySide.FRONT]?.firstOrNull { it.key == GamepadKey.L3 }?.centerPoint
            ?: Offset.Zero
        val rightStickPoint = info[GamepadKeySide.FRONT]?.firstOrNull { it.key == GamepadKey.R3 }?.centerPoint
            ?: Offset.Zero
        val side = getSide()
        // A right Joy-Con starts on index 1 and has no left stick. A left one has no right stick.
        // Any other side, including null, has both sticks and starts on index 0.
        _joystickUIState.update {
            it.copy(
                joystickSelectIndex = if (side == JoyconSide.RIGHT) 1 else 0,
                isHasLeftRock = side != JoyconSide.RIGHT,
                isHasRightRock = side != JoyconSide.LEFT,
                joystickCenterPoint = leftStickPoint to rightStickPoint,
            )
        }
    }

    private suspend fun loadRemapping() {
        // The same pairs become both the original and the edited list, so the screen starts
        // unchanged. On failure, the previous remapping and state are kept.
        runCatching { MTDManager.getRemapping() }.onSuccess {
            remapping = it
            val pairs = MTDDataAdapter.keyBindings(it, getSide())
            _keyUIState.update { state ->
                state.copy(isKeyChanged = false, originalKeyList = pairs, keyChangeList = pairs)
            }
        }.onFailure { report("读取改键", it) }
    }

    private suspend fun loadJoystick() {
        // Without the stick configuration nothing is updated. A failed curve read only leaves the
        // fixed curve values from toJoystickData.
        val stick = runCatching { MTDManager.getStick() }.getOrElse {
            report("读取摇杆", it)
            return
        }
        stickConfiguration = stick
        val curve = runCatching { MTDManager.getStickCurve() }.onFailure { report("读取摇杆曲线", it) }.getOrNull()
        var data = stick.toJoystickData()
        // A curve with at least four points gives its second and second-to-last points to both
        // sticks. For example, [(0,0),(60,40),(200,220),(255,255)] gives X1=60, Y1=40, X2=200 and
        // Y2=220. The endpoints are skipped, matching the fixed (0,0) and (255,255) that
        // applyJoystickSettings writes.
        curve?.takeIf { it.size >= 4 }?.let { points ->
            val first = points[1]
            val second = points[points.lastIndex - 1]
            data = data.copy(
                leftRockerX1 = first.input, leftRockerY1 = first.output,
                leftRockerX2 = second.input, leftRockerY2 = second.output,
                rightRockerX1 = first.input, rightRockerY1 = first.output,
                rightRockerX2 = second.input, rightRockerY2 = second.output,
            )
        }
        // Replaces the whole state but carries over the layout fields from loadKeyPositions, which
        // the stick data does not contain.
        val current = _joystickUIState.value
        _joystickUIState.value = data.convertToJoystickSettingState().copy(
            isJoystickChanged = false,
            joystickSelectIndex = current.joystickSelectIndex,
            isHasLeftRock = current.isHasLeftRock,
            isHasRightRock = current.isHasRightRock,
            joystickCenterPoint = current.joystickCenterPoint,
        )
    }

    private suspend fun loadTurbo() {
        runCatching { MTDManager.getTurbo() }.onSuccess {
            turboConfiguration = it
            val data = MTDDataAdapter.turboValues(it, getSide())
            _turboUIState.update { state ->
                state.copy(isKeyTurboChanged = false, originalKeyTurboData = data, keyTurboData = data)
            }
        }.onFailure { report("读取连发", it) }
    }

    private suspend fun loadLight() {
        runCatching { MTDManager.getRGB() }.onSuccess {
            rgbConfiguration = it
            val data = it.toLampLightData()
            // mtdMode 0 is rainbow, 2 is flowing, and 1 covers every other mode, including off and
            // both solid modes. applyLightSettings maps these back using brightness and the breath
            // switch.
            val mode = when (it.mode) {
                MTDRGBMode.RAINBOW -> 0
                MTDRGBMode.FLOWING -> 2
                else -> 1
            }
            _lightUIState.value = LightSettingState(
                isLightChanged = false,
                originalLightData = data,
                lightData = data,
                originalMTDMode = mode,
                mtdMode = mode,
            )
        }.onFailure { report("读取灯光", it) }
    }

    private suspend fun loadOther() {
        // A failed vibration read hides the motor settings and falls back to strength 0. An
        // unsupported-feature rejection is hidden silently, without a message.
        val vibration = runCatching { MTDManager.getVibration().also { _showMotorSettings.value = true } }
            .onFailure { error ->
                if (!(error is MTDProtocolException.DeviceRejected && error.isUnsupported())) report("读取震动", error)
                _showMotorSettings.value = false
            }
            .getOrDefault(0)
        // Device vibration levels 0 to 3 scale to 0 to 255, for example 2 becomes 170 and 3
        // becomes 255.
        val strength = (vibration * 255.0 / 3.0).roundToInt()
        // If the sleep read fails, MTDManager.sleepTimeMinutes is used instead.
        val sleepMinutes = runCatching { MTDManager.getSleepTime() }.onFailure { report("读取休眠", it) }
            .getOrDefault(MTDManager.sleepTimeMinutes)
        // All four motor channels get the same strength, because the device reports a single
        // vibration level.
        val motor = MotorData(
            strength,
            strength,
            strength,
            strength,
            // 0x57619 marks auto shutdown as disabled (device sleep time 0)
            if (sleepMinutes == 0) 0x57619 else sleepMinutes,
        )
        _otherUIState.value = OtherSettingState(
            originalMotorData = motor,
            motorData = motor,
            resetAxisKey = GamepadKey.Plus,
        )
    }

    // MARK: - 按键设置
    fun updateKeyBindingValue(before: GamepadKey, after: GamepadKey) {
        // Only the pair whose source is before gets a new target. isKeyChanged compares the whole
        // list with the original, so mapping a key back clears the flag.
        _keyUIState.update { state ->
            val changes = state.keyChangeList.map { item -> if (item.first == before) before to after else item }
            state.copy(keyChangeList = changes, isKeyChanged = changes != state.originalKeyList)
        }
    }

    fun applyKeySettings(): Job = viewModelScope.launch {
        val mappings = remapping.mappings.toMutableMap()
        // Reads the state when the coroutine runs. Pairs already in the original list are skipped,
        // so only edited bindings overwrite the copied mapping. A target with no device button
        // maps the source to itself, and a source with no device button is ignored.
        _keyUIState.value.keyChangeList.forEach { (from, to) ->
            val source = MTDDataAdapter.button(from) ?: return@forEach
            if (from to to !in _keyUIState.value.originalKeyList) {
                mappings[source] = MTDDataAdapter.button(to) ?: source
            }
        }
        // The local remapping and the originals change only after the device accepts the write.
        runCatching { MTDManager.setRemapping(MTDRemappingConfiguration(mappings)) }.onSuccess {
            remapping = MTDRemappingConfiguration(mappings)
            _keyUIState.update { state -> state.copy(originalKeyList = state.keyChangeList, isKeyChanged = false) }
            _messages.tryEmit(null)
        }.onFailure { report("写入改键", it) }
    }

    fun resetKeySettings() {
        _keyUIState.update { state ->
            val reset = state.keyChangeList.map { key -> key.first to key.first }
            state.copy(keyChangeList = reset, isKeyChanged = reset != state.originalKeyList)
        }
        applyKeySettings()
    }

    // MARK: - 摇杆
    fun updateJoystickSideSelectValue(value: Int) = _joystickUIState.update {
        // The index passes through validJoystickSelectIndex before it is stored.
        it.copy(joystickSelectIndex = it.validJoystickSelectIndex(value))
    }

    fun updateJoystickXAxisValue(value: Boolean) = updateJoystick {
        // Each pair holds (left, right): index 0 edits the first element and any other index edits
        // the second. The dead-zone and curve setters below follow the same rule.
        it.copy(isXAxisChanged = if (it.joystickSelectIndex == 0) value to it.isXAxisChanged.second else it.isXAxisChanged.first to value)
    }

    fun updateJoystickYAxisValue(value: Boolean) = updateJoystick {
        it.copy(isYAxisChanged = if (it.joystickSelectIndex == 0) value to it.isYAxisChanged.second else it.isYAxisChanged.first to value)
    }

    fun updateJoystickDeadZoneValue(value: ClosedFloatingPointRange<Float>) = updateJoystick {
        it.copy(rockerDeadZone = if (it.joystickSelectIndex == 0) value to it.rockerDeadZone.second else it.rockerDeadZone.first to value)
    }

    fun updateJoystickCurveValue(value: CurveProfile) = updateJoystick {
        it.copy(rockerCurve = if (it.joystickSelectIndex == 0) value to it.rockerCurve.second else it.rockerCurve.first to value)
    }

    private fun updateJoystick(transform: (JoystickSettingState) -> JoystickSettingState) {
        _joystickUIState.update {
            val next = transform(it)
            // isJoystickChanged is recomputed from the full data, so undoing an edit clears it.
            next.copy(isJoystickChanged = next.originalJoystickData != next.convertToJoystickData())
        }
    }

    fun applyJoystickSettings(): Job = viewModelScope.launch {
        val state = _joystickUIState.value
        val data = state.convertToJoystickData()
        // The stick written follows the connected device's side, not joystickSelectIndex.
        // Right-side values are used only for a right Joy-Con, and left-side values otherwise.
        val rightSelected = getSide() == JoyconSide.RIGHT
        // Compensation is not editable here and comes from the loaded configuration. If none was
        // loaded, the launch returns without writing.
        val stick = MTDStickConfiguration(
            if (rightSelected) data.rightRockerMidpointDeadZone else data.leftRockerMidpointDeadZone,
            if (rightSelected) data.rightRockerEdgeDeadZone else data.leftRockerEdgeDeadZone,
            if (rightSelected) data.rightRockerXReverse == 1 else data.leftRockerXReverse == 1,
            if (rightSelected) data.rightRockerYReverse == 1 else data.leftRockerYReverse == 1,
            stickConfiguration?.compensation ?: return@launch,
        )
        // setStick and setStickCurve are both passed false, and saveConfiguration runs after them.
        // Any exception stops the remaining calls and is reported.
        val error = runCatching {
            MTDManager.setStick(stick, false)
            val old = state.originalJoystickData
            val oldValues = if (rightSelected) listOf(old?.rightRockerX1, old?.rightRockerY1, old?.rightRockerX2, old?.rightRockerY2)
            else listOf(old?.leftRockerX1, old?.leftRockerY1, old?.leftRockerX2, old?.leftRockerY2)
            val curvePoints = if (rightSelected) listOf(data.rightRockerX1, data.rightRockerY1, data.rightRockerX2, data.rightRockerY2)
            else listOf(data.leftRockerX1, data.leftRockerY1, data.leftRockerX2, data.leftRockerY2)
            // The curve is written only when its four values differ from the originals. The two
            // edited points are wrapped in fixed endpoints (0,0) and (255,255).
            if (oldValues != curvePoints) {
                MTDManager.setStickCurve(listOf(
                    MTDStickCurvePoint(0, 0),
                    MTDStickCurvePoint(curvePoints[0], curvePoints[1]),
                    MTDStickCurvePoint(curvePoints[2], curvePoints[3]),
                    MTDStickCurvePoint(255, 255),
                ), false)
            }
            MTDManager.saveConfiguration()
        }.onFailure { report("写入摇杆", it) }
        if (error.isSuccess) {
            stickConfiguration = stick
            // The originals take the written data, so later edits compare against what the device
            // now holds.
            _joystickUIState.update { it.copy(originalJoystickData = data, isJoystickChanged = false) }
            _messages.tryEmit(null)
        }
    }

    fun resetJoystickSettings() {
        val oldCenter = _joystickUIState.value.joystickCenterPoint
        val oldSide = _joystickUIState.value.joystickSelectIndex
        val oldHasLeftRock = _joystickUIState.value.isHasLeftRock
        val oldHasRightRock = _joystickUIState.value.isHasRightRock
        // Reset means zero dead zones and no axis reversal. The layout fields are preserved and
        // isJoystickChanged is forced so the write proceeds.
        _joystickUIState.value = MTDStickConfiguration(0, 0, false, false).toJoystickData().convertToJoystickSettingState().copy(
            isJoystickChanged = true,
            joystickSelectIndex = oldSide,
            isHasLeftRock = oldHasLeftRock,
            isHasRightRock = oldHasRightRock,
            joystickCenterPoint = oldCenter,
        )
        applyJoystickSettings()
    }

    // MARK: - 连发
    fun updateTurboKey(value: GamepadTurboKey) {
        // Replaces the entry with the same key and keeps the speed. The flag compares keys and
        // speed together with the original.
        _turboUIState.update { state ->
            val keys = state.keyTurboData.first.map { if (it.key == value.key) value else it }
            val next = keys to state.keyTurboData.second
            state.copy(keyTurboData = next, isKeyTurboChanged = next != state.originalKeyTurboData)
        }
    }

    fun updateTurboSpeedValue(value: Int) = _turboUIState.update {
        // TurboSpeed.fromInt converts the raw value, and the key list is kept.
        val next = it.keyTurboData.first to TurboSpeed.fromInt(value)
        it.copy(keyTurboData = next, isKeyTurboChanged = next != it.originalKeyTurboData)
    }

    fun applyTurboSettings(): Job = viewModelScope.launch {
        // Does nothing until loadTurbo has succeeded, because the edited values are merged into
        // the loaded configuration.
        val configuration = turboConfiguration ?: return@launch
        val state = _turboUIState.value
        val values = state.keyTurboData
        val data = MTDDataAdapter.turboConfiguration(values.first, values.second, configuration)
        runCatching { MTDManager.setTurbo(data) }.onSuccess {
            turboConfiguration = data
            _turboUIState.update { it.copy(originalKeyTurboData = values, isKeyTurboChanged = false) }
            _messages.tryEmit(null)
        }.onFailure { report("写入连发", it) }
    }

    fun resetTurboSettings() {
        // Reset turns turbo off for every key and sets speed S12, then writes immediately.
        val values = _turboUIState.value.keyTurboData.first.map { it.copy(state = GamepadTurboKeyState.OFF) } to TurboSpeed.S12
        _turboUIState.value = _turboUIState.value.copy(keyTurboData = values, isKeyTurboChanged = true)
        applyTurboSettings()
    }

    // MARK: - 灯光
    fun updateLightMode(value: Int) = updateLight {
        // Changing mode clears the breath switch on every lamp, so a solid mode chosen afterwards
        // is written as SOLID rather than SOLID_BREATHING.
        it.copy(mtdMode = value, lightData = it.lightData?.let { data -> data.copy(lamplight = data.lamplight.map { light -> light.copy(breathSwitch = 0) }) })
    }

    fun updateLightBreathSpeedValue(value: Int) = updateLightData { it.copy(breathSpeed = value) }

    fun updateLightBreathSwitchValue(value: Boolean) = updateLightData { it.copy(breathSwitch = if (value) 1 else 0) }

    fun updateLightBrightnessValue(value: Int) = updateLightData { it.copy(brightness = value) }

    fun updateLightColorValue(value: Color) = updateLightData {
        // Compose colour channels run from 0 to 1 and are scaled to 0 to 255, for example 0.5
        // becomes 127.5, which rounds to 128.
        it.copy(R = (value.red * 255f).roundToInt(), G = (value.green * 255f).roundToInt(), B = (value.blue * 255f).roundToInt())
    }

    private fun updateLightData(transform: (LampLightSettingData) -> LampLightSettingData) = updateLight {
        // Every lamp entry gets the same edit. Nothing changes while no light data is loaded.
        it.copy(lightData = it.lightData?.let { data -> data.copy(lamplight = data.lamplight.map(transform)) })
    }

    private fun updateLight(transform: (LightSettingState) -> LightSettingState) {
        _lightUIState.update {
            val next = transform(it)
            // The state counts as changed when either the lamp data or the mode differs from its
            // original.
            next.copy(isLightChanged = next.lightData != next.originalLightData || next.mtdMode != next.originalMTDMode)
        }
    }

    fun applyLightSettings(): Job = viewModelScope.launch {
        val state = _lightUIState.value
        // Only the first lamp is written. With no light data or an empty lamp list, the launch
        // returns.
        val data = state.lightData?.lamplight?.firstOrNull() ?: return@launch
        // Order matters. Brightness of 0 or less overrides every mode and gives OFF. Next, mtdMode
        // selects rainbow or flowing. Finally, the breath switch chooses between the two solid
        // modes.
        val mode = when {
            data.brightness <= 0 -> MTDRGBMode.OFF
            state.mtdMode == 0 -> MTDRGBMode.RAINBOW
            state.mtdMode == 2 -> MTDRGBMode.FLOWING
            data.breathSwitch == 1 -> MTDRGBMode.SOLID_BREATHING
            else -> MTDRGBMode.SOLID
        }
        // Brightness 0 to 255 and speed 0 to 2048 become clamped percentages, for example
        // brightness 128 and speed 1024 both become 50. toLampLightData does the reverse.
        val configuration = MTDRGBConfiguration(
            mode = mode,
            brightness = (data.brightness * 100.0 / 255.0).roundToInt().coerceIn(0, 100),
            red = data.R,
            green = data.G,
            blue = data.B,
            speed = (data.breathSpeed * 100.0 / 2048.0).roundToInt().coerceIn(0, 100),
        )
        runCatching { MTDManager.setRGB(configuration) }.onSuccess {
            rgbConfiguration = configuration
            _lightUIState.update {
                // Comparing against the snapshot taken before the write keeps isLightChanged true for
                // edits made while the write was in flight.
                it.copy(originalLightData = state.lightData, originalMTDMode = state.mtdMode,
                    isLightChanged = it.lightData != state.lightData || it.mtdMode != state.mtdMode)
            }
            _messages.tryEmit(null)
        }.onFailure { report("写入灯光", it) }
    }

    fun resetLightSettings() {
        // Resets to solid blue at brightness 100 and speed 50, which toLampLightData turns into
        // brightness 255 and speed 1024. mtdMode 1 matches SOLID.
        val data = MTDRGBConfiguration(MTDRGBMode.SOLID, 100, 0, 0, 255, 50)
        _lightUIState.value = _lightUIState.value.copy(
            lightData = data.toLampLightData(),
            mtdMode = 1,
            isLightChanged = true,
        )
        applyLightSettings()
    }

    // MARK: - 震动 / 休眠 / 其他

    fun updateMotorIntensityValue(value: Int) = updateOther {
        // Sets all four channels to one value and keeps the shutdown time.
        MotorData(value, value, value, value, it.autoShutdownTime)
    }

    fun updateAutoShutdownTimeValue(value: Int) = updateOther {
        // The value 31 is stored as the disabled marker, and other values pass through unchanged.
        it.copy(autoShutdownTime = if (value == 31) 0x57619 else value)
    }

    private fun updateOther(transform: (MotorData) -> MotorData) {
        _otherUIState.update {
            // Nothing changes while motorData is null.
            val data = it.motorData?.let(transform)
            it.copy(motorData = data, isOtherSettingChanged = data != it.originalMotorData)
        }
    }

    fun applyMotorSettings(): Job = viewModelScope.launch {
        val state = _otherUIState.value.motorData ?: return@launch
        runCatching {
            // Vibration is written only when supportsVibration is exactly true, so null also skips
            // it. Intensity 0 to 255 is scaled to a level of 0 to 3, for example 170 becomes 2.
            if (MTDManager.supportsVibration == true) {
                MTDManager.setVibration((state.motor1 * 3.0 / 255.0).roundToInt(), false)
            }
            // The disabled marker is sent as 0, and any other time is clamped to 1 to 255.
            MTDManager.setSleepTime(if (state.autoShutdownTime == 0x57619) 0 else state.autoShutdownTime.coerceIn(1, 255), false)
            MTDManager.saveConfiguration()
        }.onSuccess {
            // The flag compares the current edit with the written snapshot, so it stays set for
            // edits made during the write.
            _otherUIState.update { it.copy(originalMotorData = state, isOtherSettingChanged = it.motorData != state) }
            _messages.tryEmit(null)
        }.onFailure { report("写入震动与休眠", it) }
    }

    fun resetMotorSettings() {
        // Reset intensity 170 writes vibration level 2 and sleep time 10.
        val data = MotorData(170, 170, 170, 170, 10)
        _otherUIState.value = _otherUIState.value.copy(motorData = data, isOtherSettingChanged = true)
        applyMotorSettings()
    }

    fun startGyroscopeCalibration(): Job = viewModelScope.launch {
        // Only starts the calibration. No progress or result is tracked here, and success emits no
        // message.
        runCatching { MTDManager.startCalibration(MTDCalibrationType.GYROSCOPE) }
            .onFailure { report("开始校准", it) }
    }

    fun restoreDefaults(): Job = viewModelScope.launch {
        runCatching { MTDManager.restoreDefaults() }
            .onSuccess {
                // After a successful restore, the sections reload one after another in this
                // coroutine. Each load reports its own failure, and a failed read keeps that
                // section's previous state.
                loadRemapping()
                loadJoystick()
                loadTurbo()
                loadLight()
                loadOther()
            }
            .onFailure { report("恢复出厂设置", it) }
    }

    // MARK: - 工具
    private fun report(operation: String, error: Throwable) {
        // tryEmit does not suspend. If collectors lag and the 16 buffered slots are full, the
        // message is dropped, but the log still records it.
        _messages.tryEmit("$operation：${error.message}")
        Log.e("MTDSettings", "MTD $operation 失败：${error.message}", error)
    }
}

/**
 * True only for a rejection whose result is UNSUPPORTED_FEATURE. loadOther uses this to leave that
 * failure unreported.
 */
fun MTDProtocolException.DeviceRejected.isUnsupported(): Boolean {
    return result == MTDResultCode.UNSUPPORTED_FEATURE
}

/**
 * Both sticks get the same dead zones and reversal flags from the single configuration, plus the
 * fixed values 85, 85, 170 and 170. loadJoystick overwrites the curve fields when the device
 * returns a curve.
 */
fun MTDStickConfiguration.toJoystickData(): JoystickData {
    return JoystickData(
        innerDeadZone,
        outerDeadZone,
        85,
        85,
        170,
        170,
        if (invertX) 1 else 0,
        if (invertY) 1 else 0,
        0,
        innerDeadZone,
        outerDeadZone,
        85,
        85,
        170,
        170,
        if (invertX) 1 else 0,
        if (invertY) 1 else 0
    )
}

/**
 * Builds a single lamp entry, so applyLightSettings' use of the first lamp covers the whole list.
 * For example, speed 50 becomes 1024 and brightness 100 becomes 255. The breath switch is 1 only
 * for SOLID_BREATHING.
 */
fun MTDRGBConfiguration.toLampLightData(): LampLightData {
    // Speed and brightness are percentages; brightness is reported as 0 while the lamp mode is off.
    val isEnabled = mode != MTDRGBMode.OFF
    return LampLightData(
        listOf(
            LampLightSettingData(
                red,
                green,
                blue,
                ((speed * 2048.0) / 100.0).roundToInt(),
                if (mode == MTDRGBMode.SOLID_BREATHING) 1 else 0,
                if (isEnabled) ((brightness * 255.0) / 100.0).roundToInt() else 0
            )
        )
    )
}
