/*
 * Converts JoyMi v2 device configuration records to and from the app's generic gamepad, turbo,
 * motor, macro and key-test models. Button, keyboard, mouse, media and turbo settings share one
 * flat list of remap configs keyed by SDK key code, where the type and mode fields decide how an
 * entry is read. The writing functions build that list, and the reading functions pick entries by
 * type or mode and emit one result per available key. Macros go through fromMacroData and
 * toMacroData, which fold empty rows into delays and expand them back, with stick directions
 * stored as SDK key codes. The functions keep no mutable state; the only side effect is a log
 * warning.
 */
package top.cydatec.android.client.data

import android.util.Log
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.data.model.MotorData
import top.cydatec.android.client.data.model.TurboSpeed
import top.cydatec.android.client.ui.viewmodel.MacroKeyType

object JoyMiV2Adapter {
    private const val TAG = "JoyMiV2Adapter"

    /**
     * Each consumer usage id takes two bytes in a remap config, low byte first.
     */
    private const val CONSUMER_USAGE_BYTES = 2
    /**
     * The written byte list is padded to this many usages, so a set usage always yields four
     * bytes.
     */
    private const val PROTOCOL_CONSUMER_USAGE_SLOTS = 2
    /**
     * Only the first usage is written or read back; any second usage is discarded.
     */
    private const val CONFIGURABLE_CONSUMER_USAGE_COUNT = 1
    private const val KEYBOARD_MAX_REGULAR_KEYS = 3

    /**
     * Column order of a profile macro row: the first two slots hold a stick direction value from 0
     * to 8, and the others hold 0 or 1.
     */
    val standardMacroProfileKeys: List<GamepadKey> = listOf(
        GamepadKey.L3D,
        GamepadKey.R3D,
        GamepadKey.Down,
        GamepadKey.Up,
        GamepadKey.Right,
        GamepadKey.Left,
        GamepadKey.A,
        GamepadKey.B,
        GamepadKey.X,
        GamepadKey.Y,
        GamepadKey.L1,
        GamepadKey.R1,
        GamepadKey.L2,
        GamepadKey.R2,
        GamepadKey.L3,
        GamepadKey.R3,
        GamepadKey.Minus,
        GamepadKey.Plus
    )

    /**
     * Turbo speed levels to presses per second; above S12 the counts grow unevenly. Both turbo
     * conversion functions use this map, and mapOf keeps this entry order.
     */
    private val turboCountPerSecondBySpeed = mapOf(
        TurboSpeed.S1 to 1,
        TurboSpeed.S2 to 2,
        TurboSpeed.S3 to 3,
        TurboSpeed.S4 to 4,
        TurboSpeed.S5 to 5,
        TurboSpeed.S6 to 6,
        TurboSpeed.S7 to 7,
        TurboSpeed.S8 to 8,
        TurboSpeed.S9 to 9,
        TurboSpeed.S10 to 10,
        TurboSpeed.S11 to 11,
        TurboSpeed.S12 to 12,
        TurboSpeed.S13 to 14,
        TurboSpeed.S14 to 17,
        TurboSpeed.S15 to 20,
        TurboSpeed.S16 to 25,
        TurboSpeed.S17 to 33
    )

    /**
     * The interval is passed to TurboSpeed.fromInt as a raw value, and the speed it returns is
     * looked up in the count table; non-positive input or a speed missing from the table gives 0.
     */
    fun turboIntervalMsToCountPerSecond(intervalMs: Int): Int {
        if (intervalMs <= 0) return 0
        return turboCountPerSecondBySpeed[TurboSpeed.fromInt(intervalMs)] ?: 0
    }

    /**
     * Picks the level with the nearest count, and on a tie the earlier entry wins. For example, 15
     * is closest to S13 (14), and 13 ties between S12 and S13, so S12 is chosen; the result is
     * that level's rawValue.
     */
    fun turboCountPerSecondToIntervalMs(countPerSecond: Int): Int {
        if (countPerSecond <= 0) return 0
        return turboCountPerSecondBySpeed.minByOrNull { entry ->
            kotlin.math.abs(entry.value - countPerSecond)
        }?.key?.rawValue ?: 0
    }

    /**
     * Produces one pair per available key that has a GamepadKey, in availableKeys order. A key
     * counts as remapped only by a type 1, mode 0 config whose first target is known; otherwise
     * the key maps to itself.
     */
    fun remapConfigsToKeyPairs(
        configs: List<JoyMiV2RemapConfig>,
        availableKeys: List<Int> = JoyMiV2Protocol.validGamepadKeys
    ): List<Pair<GamepadKey, GamepadKey>> {
        // associateBy keeps the last config when a key appears more than once.
        val remapByKey = configs.associateBy { it.key }
        return availableKeys.mapNotNull { sdkKey ->
            val source = JoyMiV2Protocol.toGamepadKey(sdkKey) ?: return@mapNotNull null
            val config = remapByKey[sdkKey]
            val remapped = if (config != null && config.type == 1 && config.mode == 0) {
                config.remapKeys.firstOrNull()?.let { JoyMiV2Protocol.toGamepadKey(it) }
            } else {
                null
            }
            source to (remapped ?: source)
        }
    }

    /**
     * Every pair with a known source becomes a type 1, mode 0 config, even when the target equals
     * the source, and an unknown target falls back to the source's own code.
     */
    fun keyPairsToRemapConfigs(keyPairs: List<Pair<GamepadKey, GamepadKey>>): List<JoyMiV2RemapConfig> {
        return keyPairs.mapNotNull { (sourceKey, targetKey) ->
            val sdkKey = JoyMiV2Protocol.toSdkKey(sourceKey) ?: return@mapNotNull null
            val remapped = JoyMiV2Protocol.toSdkKey(targetKey) ?: sdkKey
            JoyMiV2RemapConfig(
                key = sdkKey,
                type = 1,
                mode = 0,
                parameter = 0,
                remapKeys = listOf(remapped)
            )
        }
    }

    /**
     * Explicit mode groups take priority; mode 1 groups have their mouse entries normalized into
     * the two-speed form. With no groups, they are derived from the legacy flat list.
     */
    fun profileRemapModeConfigs(config: JoyMiV2ProfileConfig): List<JoyMiV2RemapModeConfig> {
        return if (config.remapModeConfigs.isNotEmpty()) {
            config.remapModeConfigs.map { modeConfig ->
                if (modeConfig.mode == 1) {
                    modeConfig.copy(configs = modeConfig.configs.map { remapConfig -> normalizeMouseRemapConfig(remapConfig) })
                } else {
                    modeConfig
                }
            }
        } else {
            legacyRemapConfigsToModes(config.remapConfigs)
        }
    }

    /**
     * Groups the flat list by type: 3 goes to mode 0, 4 to mode 1 after normalization, 5 to mode
     * 2, and everything else to mode 4. Empty groups are removed, so the result holds zero to four
     * groups in the order 4, 0, 1, 2.
     */
    fun legacyRemapConfigsToModes(configs: List<JoyMiV2RemapConfig>): List<JoyMiV2RemapModeConfig> {
        if (configs.isEmpty()) return emptyList()
        return listOf(
            JoyMiV2RemapModeConfig(
                mode = 4,
                configs = configs.filter {
                    it.type != 3 &&
                        it.type != 4 &&
                        it.type != 5
                }
            ),
            JoyMiV2RemapModeConfig(
                mode = 0,
                configs = configs.filter { it.type == 3 }
            ),
            JoyMiV2RemapModeConfig(
                mode = 1,
                configs = configs.filter { it.type == 4 }
                    .map(::normalizeMouseRemapConfig)
            ),
            JoyMiV2RemapModeConfig(
                mode = 2,
                configs = configs.filter { it.type == 5 }
            )
        ).filter { it.configs.isNotEmpty() }
    }

    /**
     * Zero and negative codes are dropped before the three-key cap, so kb [0, 4, 5, 6] becomes
     * remapKeys [4, 5, 6]. The fn value travels in parameter.
     */
    fun keyboardConfigsToRemapConfigs(configs: List<JoyMiKeyboardConfig>): List<JoyMiV2RemapConfig> {
        return configs.map { config ->
            val keys = config.kb
                .filter { it > 0 }
                .take(KEYBOARD_MAX_REGULAR_KEYS)
            JoyMiV2RemapConfig(
                key = config.key,
                type = 3,
                mode = 0,
                parameter = config.fn,
                remapKeys = keys
            )
        }
    }

    /**
     * Produces an entry for every available key, including keys without a type 3 config, which get
     * fn 0 and kb [0, 0, 0]. kb is padded or cut to exactly three codes, so remapKeys [7] gives
     * [7, 0, 0].
     */
    fun remapConfigsToKeyboardConfigs(
        configs: List<JoyMiV2RemapConfig>,
        availableKeys: List<Int> = JoyMiV2Protocol.validGamepadKeys
    ): List<JoyMiKeyboardConfig> {
        val remapByKey = configs
            .filter { it.type == 3 }
            .associateBy { it.key }
        return availableKeys.map { sdkKey ->
            val config = remapByKey[sdkKey]
            JoyMiKeyboardConfig(
                key = sdkKey,
                fn = config?.parameter ?: 0,
                kb = (config?.remapKeys.orEmpty() + List(KEYBOARD_MAX_REGULAR_KEYS) { 0 }).take(KEYBOARD_MAX_REGULAR_KEYS)
            )
        }
    }

    /**
     * parameter holds either the button bits or one axis flag chosen by mouseParameter, and
     * remapKeys holds that axis speed as a positive/negative pair.
     */
    fun mouseConfigsToRemapConfigs(configs: List<JoyMiMouseConfig>): List<JoyMiV2RemapConfig> {
        return configs.map { config ->
            val buttons = mouseParameter(config)
            JoyMiV2RemapConfig(
                key = config.key,
                type = 4,
                mode = 0,
                parameter = buttons,
                remapKeys = mouseSpeedPair(config, buttons)
            )
        }
    }

    /**
     * Gives every available key an entry. Buttons are the low five bits of parameter, and each
     * axis field is set only when its flag bit is present; all set axes get the same signed speed,
     * because only one pair is stored.
     */
    fun remapConfigsToMouseConfigs(
        configs: List<JoyMiV2RemapConfig>,
        availableKeys: List<Int> = JoyMiV2Protocol.validGamepadKeys
    ): List<JoyMiMouseConfig> {
        val remapByKey = configs
            .filter { it.type == 4 }
            .associateBy { it.key }
        return availableKeys.map { sdkKey ->
            val config = remapByKey[sdkKey]
            val speeds = config?.remapKeys.orEmpty()
            val buttons = config?.parameter ?: 0
            JoyMiMouseConfig(
                key = sdkKey,
                but = mouseButtonBits(buttons).takeIf { it != 0 },
                w = if (hasMouseBit(buttons, MOUSE_VERTICAL_SCROLL)) signedMouseSpeed(speeds) else null,
                x = if (hasMouseBit(buttons, MOUSE_HORIZONTAL_SCROLL)) signedMouseSpeed(speeds) else null,
                y = if (hasMouseBit(buttons, MOUSE_MOVE)) signedMouseSpeed(speeds) else null
            )
        }
    }

    /**
     * Configs with more than two remapKeys are read as [w, x, y] and rebuilt through
     * JoyMiMouseConfig into the flag-plus-pair form; single() holds because one input gives one
     * output. Example: parameter 0 and remapKeys [0, -3, 0] give x = -3, so the result has
     * parameter 64 and remapKeys [0, 3].
     */
    private fun normalizeMouseRemapConfig(config: JoyMiV2RemapConfig): JoyMiV2RemapConfig {
        if (config.type != 4 || config.remapKeys.size <= 2) return config
        return mouseConfigsToRemapConfigs(
            listOf(
                JoyMiMouseConfig(
                    key = config.key,
                    but = config.parameter.takeIf { it != 0 },
                    w = config.remapKeys.getOrNull(0)?.takeIf { it != 0 },
                    x = config.remapKeys.getOrNull(1)?.takeIf { it != 0 },
                    y = config.remapKeys.getOrNull(2)?.takeIf { it != 0 }
                )
            )
        ).single()
    }

    /**
     * Non-zero buttons win and are returned as they are, so any axis flags then come from those
     * bits. Otherwise only the first non-zero axis, in the order w, x, y, is kept as a single
     * flag.
     */
    private fun mouseParameter(config: JoyMiMouseConfig): Int {
        return when {
            (config.but ?: 0) != 0 -> config.but ?: 0
            (config.w ?: 0) != 0 -> MOUSE_VERTICAL_SCROLL
            (config.x ?: 0) != 0 -> MOUSE_HORIZONTAL_SCROLL
            (config.y ?: 0) != 0 -> MOUSE_MOVE
            else -> 0
        }
    }

    /**
     * The three axis flags are 128, 64 and 32, all above the five button bits that mouseButtonBits
     * keeps.
     */
    private const val MOUSE_MOVE = 1 shl 7
    private const val MOUSE_HORIZONTAL_SCROLL = 1 shl 6
    private const val MOUSE_VERTICAL_SCROLL = 1 shl 5

    /**
     * The first flag found, in the order vertical scroll, horizontal scroll, move, selects which
     * axis speed is stored. A non-negative value becomes [value, 0] and a negative one becomes [0,
     * -value]; for example, y = -5 with the move flag gives [0, 5].
     */
    private fun mouseSpeedPair(config: JoyMiMouseConfig, buttons: Int): List<Int> {
        val value = when {
            hasMouseBit(buttons, MOUSE_VERTICAL_SCROLL) -> config.w ?: 0
            hasMouseBit(buttons, MOUSE_HORIZONTAL_SCROLL) -> config.x ?: 0
            hasMouseBit(buttons, MOUSE_MOVE) -> config.y ?: 0
            else -> 0
        }
        return if (value >= 0) listOf(value, 0) else listOf(0, -value)
    }

    private fun hasMouseBit(value: Int, bit: Int): Boolean =
        (value and bit) != 0

    // Low five bits hold the mouse button flags.
    private fun mouseButtonBits(value: Int): Int =
        value and 0x1F

    /**
     * Reverses mouseSpeedPair: [0, 5] gives -5, and missing entries count as 0. A zero difference
     * returns null, so the axis field stays unset.
     */
    private fun signedMouseSpeed(values: List<Int>): Int? {
        val speed = (values.getOrNull(0) ?: 0) - (values.getOrNull(1) ?: 0)
        return speed.takeIf { it != 0 }
    }

    /**
     * Media entries use type 5 with parameter 0, and carry the usage bytes in remapKeys.
     */
    fun mediaConfigsToRemapConfigs(configs: List<JoyMiMediaKeyConfig>): List<JoyMiV2RemapConfig> {
        return configs.map { config ->
            JoyMiV2RemapConfig(
                key = config.key,
                type = 5,
                mode = 0,
                parameter = 0,
                remapKeys = consumerUsagesToBytes(config)
            )
        }
    }

    /**
     * Only the first decoded usage is read back into cs; cs2 is always 0, and keys without a type
     * 5 config get cs 0.
     */
    fun remapConfigsToMediaConfigs(
        configs: List<JoyMiV2RemapConfig>,
        availableKeys: List<Int> = JoyMiV2Protocol.validGamepadKeys
    ): List<JoyMiMediaKeyConfig> {
        val remapByKey = configs
            .filter { it.type == 5 }
            .associateBy { it.key }
        return availableKeys.map { sdkKey ->
            val consumerUsages = consumerUsagesFromBytes(remapByKey[sdkKey]?.remapKeys.orEmpty()).take(CONFIGURABLE_CONSUMER_USAGE_COUNT)
            JoyMiMediaKeyConfig(
                key = sdkKey,
                cs = consumerUsages.getOrElse(0) { 0 },
                cs2 = 0
            )
        }
    }

    /**
     * With no usage the byte list is empty. Otherwise the first usage is padded to two slots and
     * each slot is split into bytes, so 0x1234 gives [0x34, 0x12, 0, 0].
     */
    private fun consumerUsagesToBytes(config: JoyMiMediaKeyConfig): List<Int> {
        val usages = config.consumerUsageIds()
            .take(CONFIGURABLE_CONSUMER_USAGE_COUNT)
        if (usages.isEmpty()) return emptyList()
        return usages
            .let { values -> values + List(PROTOCOL_CONSUMER_USAGE_SLOTS - values.size) { 0 } }
            .flatMap { usageId -> consumerUsageToBytes(usageId) }
    }

    private fun consumerUsageToBytes(usageId: Int): List<Int> {
        // Clamping keeps the value within 16 bits, so a negative id is written as 0.
        val safeUsage = usageId.coerceIn(0, 0xFFFF)
        return listOf(safeUsage and 0xFF, (safeUsage ushr 8) and 0xFF)
    }

    /**
     * Negative entries are dropped and the rest are masked to one byte each. Pairs are read low
     * then high, an odd trailing byte is ignored, zero usages are removed, and at most two are
     * kept; [0x34, 0x12, 0, 0] gives [0x1234].
     */
    private fun consumerUsagesFromBytes(values: List<Int>): List<Int> {
        val bytes = values.filter { it >= 0 }.map { it and 0xFF }
        if (bytes.isEmpty()) return emptyList()
        // A lone byte is treated as a usage on its own, so [5] gives [5] and [0] gives an empty
        // list.
        if (bytes.size == 1) return listOf(bytes.first()).filter { it != 0 }
        return bytes.chunked(CONSUMER_USAGE_BYTES).mapNotNull { pair ->
            val low = pair.getOrNull(0) ?: return@mapNotNull null
            val high = pair.getOrNull(1) ?: return@mapNotNull null
            high shl 8 or low
        }.filter { it != 0 }.take(PROTOCOL_CONSUMER_USAGE_SLOTS)
    }

    /**
     * A config with mode 1 marks a turbo key, regardless of its type. parameter 1 means ON, 2
     * means AUTO, and anything else means OFF. Keys without an SDK mapping are skipped.
     */
    fun remapConfigsToTurboData(
        configs: List<JoyMiV2RemapConfig>,
        availableKeys: List<Int> = JoyMiV2Protocol.validGamepadKeys
    ): Pair<List<GamepadTurboKey>, TurboSpeed> {
        val remapByKey = configs.associateBy { it.key }
        // S1 is returned when no available key has a turbo config.
        var turboSpeed = TurboSpeed.S1
        val turboKeys = availableKeys.mapNotNull { sdkKey ->
            val key = JoyMiV2Protocol.toGamepadKey(sdkKey) ?: return@mapNotNull null
            val config = remapByKey[sdkKey]
            if (config != null && config.mode == 1) {
                // Each turbo config overwrites the speed, so the last one in availableKeys order
                // decides the shared speed.
                turboSpeed = TurboSpeed.fromInt(config.turboIntervalMs)
                GamepadTurboKey(
                    key = key,
                    state = when (config.parameter) {
                        1 -> GamepadTurboKeyState.ON
                        2 -> GamepadTurboKeyState.AUTO
                        else -> GamepadTurboKeyState.OFF
                    },
                    supportAuto = true
                )
            } else {
                GamepadTurboKey(
                    key = key,
                    state = GamepadTurboKeyState.OFF,
                    supportAuto = true
                )
            }
        }
        return turboKeys to turboSpeed
    }

    /**
     * Each key becomes a type 0 config; mode is 1 only for ON or AUTO. Every config, OFF ones
     * included, carries the shared speed's rawValue as turboIntervalMs.
     */
    fun turboDataToRemapConfigs(turboData: Pair<List<GamepadTurboKey>, TurboSpeed>): List<JoyMiV2RemapConfig> =
        turboData.first.mapNotNull { turboKey ->
            val sdkKey = JoyMiV2Protocol.toSdkKey(turboKey.key) ?: return@mapNotNull null
            val turboMode = when (turboKey.state) {
                GamepadTurboKeyState.AUTO -> 2
                GamepadTurboKeyState.ON -> 1
                GamepadTurboKeyState.OFF -> 0
            }
            JoyMiV2RemapConfig(
                key = sdkKey,
                type = 0,
                mode = if (turboMode == 0) 0 else 1,
                parameter = turboMode,
                turboIntervalMs = turboData.second.rawValue
                )
        }

    fun toMotorData(
        vibration: JoyMiV2VibrationConfig?,
        sleepConfig: JoyMiSleepConfig?,
        supportsNeverShutdown: Boolean = false
    ): MotorData {
        val normalizedSleep = sleepConfig?.normalized(supportsNeverShutdown)
        // motor1 fills the first and third arguments and motor2 the second and fourth. A missing
        // vibration config gives 178 for each, and a missing sleep config gives 5; sleep is
        // normalized before con is read.
        return MotorData(
            vibration?.motor1 ?: 178,
            vibration?.motor2 ?: 178,
            vibration?.motor1 ?: 178,
            vibration?.motor2 ?: 178,
            normalizedSleep?.con ?: 5
        )
    }

    /**
     * Reads only motor1, motor2 and autoShutdownTime. The shutdown time goes into both sleep
     * fields before normalization.
     */
    fun fromMotorData(
        data: MotorData,
        supportsNeverShutdown: Boolean = false
    ): Pair<JoyMiV2VibrationConfig, JoyMiSleepConfig> =
        JoyMiV2VibrationConfig(
            motor1 = data.motor1,
            motor2 = data.motor2
        ) to JoyMiSleepConfig(
            data.autoShutdownTime,
            data.autoShutdownTime
        ).normalized(supportsNeverShutdown)

    /**
     * Re-reads profile rows into supportKeys column order. Minus/Select and Plus/Start stand in
     * for each other in both directions, so a value reaches whichever of the pair supportKeys
     * contains. Stick columns are clamped to 0–8 and other columns collapse to 0 or 1.
     */
    fun fromMacroProfileSteps(
        profileSteps: List<MacroStep>,
        supportKeys: List<GamepadKey>
    ): List<MacroStep> {
        if (profileSteps.isEmpty() || supportKeys.isEmpty()) return emptyList()
        // Resolve the source slot table once for the whole batch.
        val sourceKeys = resolveMacroProfileSourceKeys(profileSteps, supportKeys)
        return profileSteps.map { step ->
            val rawValues = linkedMapOf<GamepadKey, Int>()
            sourceKeys.forEachIndexed { index, key ->
                val value = step.stepStateList.getOrElse(index) { 0 }
                if (value <= 0) return@forEachIndexed
                rawValues[key] = value
                when (key) {
                    GamepadKey.Minus -> rawValues[GamepadKey.Select] = value
                    GamepadKey.Select -> rawValues[GamepadKey.Minus] = value
                    GamepadKey.Plus -> rawValues[GamepadKey.Start] = value
                    GamepadKey.Start -> rawValues[GamepadKey.Plus] = value
                    else -> Unit
                }
            }
            MacroStep(
                stepTime = step.stepTime,
                stepStateList = supportKeys.map { key ->
                    rawValues[key].orZero().let { value ->
                        if (key == GamepadKey.L3D || key == GamepadKey.R3D) value.coerceIn(0, 8) else if (value > 0) 1 else 0
                    }
                }
            )
        }
    }

    /**
     * Reads rows in supportKeys order and always writes the 18 columns of
     * standardMacroProfileKeys, so keys missing from supportKeys come out as 0. Empty supportKeys
     * give all-zero rows rather than an empty list.
     */
    fun toMacroProfileSteps(steps: List<MacroStep>, supportKeys: List<GamepadKey>): List<MacroStep> {
        if (steps.isEmpty()) return emptyList()
        return steps.map { step ->
            val values = linkedMapOf<GamepadKey, Int>()
            supportKeys.forEachIndexed { index, key ->
                val value = step.stepStateList.getOrElse(index) { 0 }
                if (value <= 0) return@forEachIndexed
                values[key] = value
                when (key) {
                    GamepadKey.Minus -> values[GamepadKey.Select] = value
                    GamepadKey.Select -> values[GamepadKey.Minus] = value
                    GamepadKey.Plus -> values[GamepadKey.Start] = value
                    GamepadKey.Start -> values[GamepadKey.Plus] = value
                    else -> Unit
                }
            }
            MacroStep(
                stepTime = step.stepTime,
                stepStateList = standardMacroProfileKeys.map { key ->
                    values[key].orZero().let { value -> if (key == GamepadKey.L3D || key == GamepadKey.R3D) value.coerceIn(0, 8) else if (value > 0) 1 else 0 }
                }
            )
        }
    }

    /**
     * Both sides are normalized through fromMacroData, which merges empty rows into delays and
     * turns columns into SDK key lists, so differences in row width or in how a delay is split do
     * not count. Only the steps are compared, not the trigger settings, and a current macro with
     * no key rows never matches.
     */
    fun macroProfileMatchesSteps(
        profileSteps: List<MacroStep>,
        currentSteps: List<MacroStep>,
        supportKeys: List<GamepadKey>
    ): Boolean {
        if (supportKeys.isEmpty()) return false
        val currentComparable = fromMacroData(
            MacroData(currentSteps, 0, stepNumber = currentSteps.size),
            supportKeys
        ).steps
        if (currentComparable.isEmpty()) return false
        val profileAsCurrent = fromMacroProfileSteps(profileSteps, supportKeys)
        val profileComparable = fromMacroData(
            MacroData(profileAsCurrent, 0, stepNumber = profileAsCurrent.size),
            supportKeys
        ).steps
        return profileComparable == currentComparable
    }

    /**
     * Chooses the column layout for profile rows. If not every row is 18 wide, supportKeys is used
     * when every row matches its width, and the standard layout is used otherwise. For 18-wide
     * rows, supportKeys is used only when the check below fires and supportKeys also has 18
     * entries.
     */
    private fun resolveMacroProfileSourceKeys(
        profileSteps: List<MacroStep>,
        supportKeys: List<GamepadKey>
    ): List<GamepadKey> {
        val allStandardWidthRaw = profileSteps.all { step -> step.stepStateList.size == standardMacroProfileKeys.size }
        if (!allStandardWidthRaw) {
            val allSupportWidthRaw = profileSteps.all { step -> step.stepStateList.size == supportKeys.size }
            return if (allSupportWidthRaw) supportKeys else standardMacroProfileKeys
        }

        // Outside the two stick slots, values above 1 mean the rows were written with the support key layout.
        val keepsOldProtocolProfileSlots = profileSteps.any { step ->
            step.stepStateList.drop(2).any { it > 1 }
        }
        return if (keepsOldProtocolProfileSlots) {
            if (supportKeys.size == standardMacroProfileKeys.size) supportKeys else standardMacroProfileKeys
        } else {
            standardMacroProfileKeys
        }
    }

    /**
     * Keeps only keys that map to M1 through M6, paired with the raw SDK code, in info.keys order.
     */
    fun macroInfoToIndexes(info: JoyMiV2MacroInfo): List<Pair<MacroKeyType, Int>> {
        return info.keys.mapNotNull { sdkKey ->
            val type = when (JoyMiV2Protocol.toGamepadKey(sdkKey)) {
                GamepadKey.M1 -> MacroKeyType.M1
                GamepadKey.M2 -> MacroKeyType.M2
                GamepadKey.M3 -> MacroKeyType.M3
                GamepadKey.M4 -> MacroKeyType.M4
                GamepadKey.M5 -> MacroKeyType.M5
                GamepadKey.M6 -> MacroKeyType.M6
                else -> null
            } ?: return@mapNotNull null
            type to sdkKey
        }
    }

    /**
     * The delay gathered from empty rows is capped at 60000 ms per step, and each step keeps at
     * most six keys.
     */
    private const val LONG_MACRO_DELAY_BUCKET_MS = 60_000L
    private const val MAX_V2_MACRO_STEP_KEYS = 6

    /**
     * Each source step can expand to two rows, so stepNumber counts rows, not source steps.
     */
    fun toMacroData(config: JoyMiV2MacroConfig, supportKeyList: List<GamepadKey>): MacroData {
        // Each config step becomes an all-zero delay row, added only when intervalMs is positive,
        // followed by its key row. Example: interval 200, duration 50 and keys [A] give a 200 ms
        // zero row and then a 50 ms row with A set to 1.
        val steps = config.steps.flatMap { step ->
            val keyRow = MacroStep(
                stepTime = step.durationMs,
                stepStateList = supportKeyList.map { key ->
                    when (key) {
                        GamepadKey.L3D,
                        GamepadKey.R3D -> joystickStateFromMacroKeys(key, step.keys).value
                        else -> if (JoyMiV2Protocol.toSdkKey(key)?.let { it in step.keys } == true) 1 else 0
                    }
                }
            )
            // The delay row comes first because fromMacroData attaches gathered delay to the next
            // key row.
            val intervalStep = if (step.intervalMs > 0L) {
                listOf(MacroStep(stepTime = step.intervalMs, stepStateList = List(supportKeyList.size) { 0 }))
            } else {
                emptyList()
            }
            intervalStep + keyRow
        }
        // cycleTime is kept only for loop trigger types 2, 4 and 5, and is otherwise 0.
        return MacroData(
            macroData = steps,
            macroIndex = config.key,
            cycleTime = if (config.triggerType.isLoopMacroTrigger()) config.cycleTime else 0,
            burstMode = config.triggerType,
            stepNumber = steps.size
        )
    }

    /**
     * Rows with no pressed key add their time to a pending delay, which becomes the next key
     * step's intervalMs; empty rows after the last key row are discarded. Example: zero rows of
     * 100 ms and 50 ms, then an A row of 30 ms, give one step with interval 150, duration 30 and
     * keys [A].
     */
    fun fromMacroData(data: MacroData, supportKeyList: List<GamepadKey>): JoyMiV2MacroConfig {
        val steps = mutableListOf<JoyMiV2MacroStep>()
        var pendingDelayMs = 0L
        var didDropStepKeys = false
        data.macroData.forEach { step ->
            val keys = supportKeyList.mapIndexedNotNull { index, key ->
                val value = step.stepStateList.getOrElse(index) { 0 }
                if (value <= 0) return@mapIndexedNotNull null
                when (key) {
                    GamepadKey.L3D,
                    GamepadKey.R3D -> joystickMacroKey(key, JoystickState.fromInt(value))
                    else -> JoyMiV2Protocol.toSdkKey(key)
                }
            }
            if (keys.isEmpty()) {
                // Negative row times add nothing to the delay; durationMs is not clamped.
                pendingDelayMs += step.stepTime.coerceAtLeast(0L)
            } else {
                if (keys.size > MAX_V2_MACRO_STEP_KEYS) {
                    didDropStepKeys = true
                }
                steps.add(
                    JoyMiV2MacroStep(
                        intervalMs = pendingDelayMs.coerceIn(0L, LONG_MACRO_DELAY_BUCKET_MS),
                        durationMs = step.stepTime,
                        keys = keys.take(MAX_V2_MACRO_STEP_KEYS)
                    )
                )
                pendingDelayMs = 0L
            }
        }
        // The warning is logged once per conversion, however many steps were cut.
        if (didDropStepKeys) {
            Log.w(TAG, "JoyMi v2 macro step contains more than $MAX_V2_MACRO_STEP_KEYS keys; extra keys were dropped")
        }
        val cycleTime = data.cycleTime ?: 0
        return JoyMiV2MacroConfig(
            key = data.macroIndex,
            triggerType = resolveMacroTriggerType(data.burstMode, cycleTime, steps.isNotEmpty()),
            cycleTime = cycleTime,
            steps = steps
        )
    }

    /**
     * SDK codes for the eight left-stick directions. RELEASED has no entry, so a released stick
     * adds no key.
     */
    private val leftJoystickMacroKeyMap = mapOf(
        JoystickState.UP to 32,
        JoystickState.DOWN to 33,
        JoystickState.LEFT to 34,
        JoystickState.RIGHT to 35,
        JoystickState.LEFT_UP to 36,
        JoystickState.RIGHT_UP to 37,
        JoystickState.LEFT_DOWN to 38,
        JoystickState.RIGHT_DOWN to 39
    )

    /**
     * Right-stick codes, following the same direction order as the left map.
     */
    private val rightJoystickMacroKeyMap = mapOf(
        JoystickState.UP to 40,
        JoystickState.DOWN to 41,
        JoystickState.LEFT to 42,
        JoystickState.RIGHT to 43,
        JoystickState.LEFT_UP to 44,
        JoystickState.RIGHT_UP to 45,
        JoystickState.LEFT_DOWN to 46,
        JoystickState.RIGHT_DOWN to 47
    )

    /**
     * Only L3D and R3D have direction codes; any other key gives null.
     */
    private fun joystickMacroKey(side: GamepadKey, state: JoystickState): Int? {
        return when (side) {
            GamepadKey.L3D -> leftJoystickMacroKeyMap[state]
            GamepadKey.R3D -> rightJoystickMacroKeyMap[state]
            else -> null
        }
    }

    /**
     * Returns the first direction, in map order, whose code appears in the step. If a step holds
     * several codes for one stick, the earlier entry wins, so UP beats DOWN; with no match the
     * result is RELEASED.
     */
    private fun joystickStateFromMacroKeys(side: GamepadKey, keys: List<Int>): JoystickState {
        return when (side) {
            GamepadKey.L3D -> leftJoystickMacroKeyMap.entries
            GamepadKey.R3D -> rightJoystickMacroKeyMap.entries
            else -> return JoystickState.RELEASED
        }.firstOrNull { it.value in keys }?.key ?: JoystickState.RELEASED
    }

    /**
     * Types 3 and 4 form a pair chosen by cycleTime: positive gives 4, otherwise 3. Type 5 is kept
     * as it is. Any other request, null included, gives 2 with a positive cycleTime and 1
     * otherwise, so a request of 1 with cycleTime 3 becomes 2.
     */
    fun resolveMacroTriggerType(requestedTriggerType: Int?, cycleTime: Int, hasSteps: Boolean): Int {
        if (!hasSteps) return 0
        return when (requestedTriggerType) {
            3,
            4 -> if (cycleTime > 0) {
                4
            } else {
                3
            }
            5 -> 5
            else -> if (cycleTime > 0) {
                2
            } else {
                1
            }
        }
    }

    /**
     * Accepts one map or a list of maps and reads only the first; it returns null when there is
     * none. Numbers and numeric strings are accepted, and missing or unparseable axes default to
     * 0.
     */
    fun parseKeyTestReport(payload: Any?): JoyMiV2KeyTestReport? {
        val first = asMapList(payload).firstOrNull() ?: return null
        val keyList = asIntList(first["key"])
        val leftX = asInt(first["lx"], 0)
        val leftY = asInt(first["ly"], 0)
        val rightX = asInt(first["rx"], 0)
        // The right Y axis is read from "ry", then "r_y".
        val rightY = asInt(first["ry"] ?: first["r_y"], 0)
        val leftTrigger = asInt(first["l2"], 0)
        val rightTrigger = asInt(first["r2"], 0)
        return JoyMiV2KeyTestReport(
            pressedKeys = keyList,
            leftX = leftX,
            leftY = leftY,
            rightX = rightX,
            rightY = rightY,
            leftTrigger = leftTrigger,
            rightTrigger = rightTrigger
        )
    }

    /**
     * Produces one info per distinct display key, in order of first appearance. Sticks and
     * triggers get analog infos, other keys are pressed or released by the key list, and pressed
     * codes without a GamepadKey are ignored.
     */
    fun keyTestReportToGamepadKeyInfos(
        report: JoyMiV2KeyTestReport,
        displayKeys: List<GamepadKey>
    ): List<GamepadKeyInfo> {
        val pressed = report.pressedKeys.mapNotNull(JoyMiV2Protocol::toGamepadKey).toSet()
        return displayKeys.distinct().map { key ->
            when (key) {
                GamepadKey.L3D -> report.toJoystickInfo(key, report.leftX, report.leftY)
                GamepadKey.R3D -> report.toJoystickInfo(key, report.rightX, report.rightY)
                GamepadKey.L2 -> report.toTriggerInfo(key, report.leftTrigger, pressed)
                GamepadKey.R2 -> report.toTriggerInfo(key, report.rightTrigger, pressed)
                else -> GamepadKeyInfo.Normal(
                    state = if (key in pressed) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED,
                    key = key
                )
            }
        }
    }

    private fun JoyMiV2KeyTestReport.toTriggerInfo(
        key: GamepadKey,
        value: Int,
        pressedGamepadKeys: Set<GamepadKey>
    ): GamepadKeyInfo.Trigger {
        // correctValue is clamped to 0–255 while originalValue keeps the raw value. Either a positive analog
        // value or the digital key marks the trigger as pressed.
        val safeValue = value.coerceIn(0, 255)
        return GamepadKeyInfo.Trigger(
            state = if (safeValue > 0 || key in pressedGamepadKeys) {
                GamepadKeyState.PRESSED
            } else {
                GamepadKeyState.RELEASED
            },
            key = key,
            correctValue = safeValue,
            originalValue = value
        )
    }

    /**
     * Both axes are scaled to 0–255, with Y inverted. The stick counts as pressed when either axis
     * is more than 20 from the 128 center: raw x 8000 gives 159, which is 31 off center, while raw
     * 0 gives 128.
     */
    private fun JoyMiV2KeyTestReport.toJoystickInfo(
        key: GamepadKey,
        rawX: Int,
        rawY: Int
    ): GamepadKeyInfo.Joystick {
        val displayX = rawX.toSignedKeyTestAxis()
        val displayY = rawY.toSignedKeyTestAxis(invertY = true)
        val isPressed = kotlin.math.abs(displayX - KEY_TEST_AXIS_CENTER) > KEY_TEST_AXIS_IDLE_THRESHOLD ||
            kotlin.math.abs(displayY - KEY_TEST_AXIS_CENTER) > KEY_TEST_AXIS_IDLE_THRESHOLD
        return GamepadKeyInfo.Joystick(
            state = if (isPressed) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED,
            key = key,
            correctPointValue = IntOffset(displayX, displayY),
            originalPointValue = IntOffset(rawX, rawY)
        )
    }

    /**
     * Maps the signed 16-bit range onto 0–255, so -32768 gives 0 and 32767 gives 255. Negation
     * happens before clamping, so an inverted -32768 becomes 32768 and clamps to 32767.
     */
    private fun Int.toSignedKeyTestAxis(invertY: Boolean = false): Int {
        val centered = if (invertY) -this else this
        return ((centered.coerceIn(-32768, 32767) + 32768) * 255f / 65535f)
            .roundToInt()
            .coerceIn(0, 255)
    }

    private fun Int?.orZero(): Int = this ?: 0

    private const val KEY_TEST_AXIS_CENTER = 0x80
    private const val KEY_TEST_AXIS_IDLE_THRESHOLD = 20

    /**
     * Types 2, 4 and 5 are the ones resolveMacroTriggerType produces for a positive cycleTime or a
     * type 5 request, and toMacroData keeps cycleTime only for them.
     */
    fun Int.isLoopMacroTrigger(): Boolean =
        this == 2 ||
            this == 4 ||
            this == 5

    /**
     * List items that are not maps are dropped; a non-list payload becomes a list of zero or one
     * map.
     */
    private fun asMapList(payload: Any?): List<Map<String, Any?>> = when (payload) {
        is List<*> -> payload.mapNotNull { item -> item.asStringAnyMap() }
        else -> listOfNotNull(payload.asStringAnyMap())
    }

    /**
     * The cast does not check key types; a map with non-string keys returns null for the string
     * lookups used here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Any?.asStringAnyMap(): Map<String, Any?>? = (this as? Map<*, *>)?.let { it as Map<String, Any?> }

    /**
     * Number.toInt truncates fractions, so 3.9 gives 3, and a non-numeric string gives the
     * default.
     */
    private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }

    /**
     * ByteArray entries are read unsigned, so byte -1 gives 255; list items that are neither
     * numbers nor numeric strings are dropped.
     */
    private fun asIntList(value: Any?): List<Int> = when (value) {
        is List<*> -> value.mapNotNull { asIntOrNull(it) }
        is ByteArray -> value.map { it.toInt() and 0xFF }
        else -> emptyList()
    }

    private fun asIntOrNull(value: Any?): Int? = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}
