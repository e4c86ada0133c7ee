/*
 * Groups one profile's settings into a serializable data class of config lists plus optional
 * vibration, sleep and macro info entries.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field gives an empty list or null
 * instead of failing.
 */
@Serializable
data class JoyMiV2ProfileConfig(
    val remapConfigs: List<JoyMiV2RemapConfig> = emptyList(),
    val remapModeConfigs: List<JoyMiV2RemapModeConfig> = emptyList(),
    val joystickConfigs: List<JoyMiV2JoystickConfig> = emptyList(),
    val joystickCurveConfigs: List<JoyMiV2JoystickCurveConfig> = emptyList(),
    val vibrationConfig: JoyMiV2VibrationConfig? = null,
    val sleepConfig: JoyMiSleepConfig? = null,
    val touchConfigs: List<JoyMiTouchConfig> = emptyList(),
    val macroInfo: JoyMiV2MacroInfo? = null,
    val macroConfigs: List<JoyMiV2MacroConfig> = emptyList(),
)
