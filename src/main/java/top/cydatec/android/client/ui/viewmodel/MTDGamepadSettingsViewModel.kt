package top.cydatec.android.client.ui.viewmodel

import kotlin.math.roundToInt

import top.cydatec.android.client.data.MTDProtocolException
import top.cydatec.android.client.data.MTDRGBConfiguration
import top.cydatec.android.client.data.MTDRGBMode
import top.cydatec.android.client.data.MTDResultCode
import top.cydatec.android.client.data.MTDStickConfiguration
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.LampLightData
import top.cydatec.android.client.data.model.LampLightSettingData

/**
 * Only UNSUPPORTED_FEATURE counts; any other rejection code returns false.
 */
fun MTDProtocolException.DeviceRejected.isUnsupported(): Boolean {
    return result == MTDResultCode.UNSUPPORTED_FEATURE
}

/**
 * The second block repeats the first, so both halves carry identical dead zones and inversion
 * flags; the constant values never come from the configuration.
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

fun MTDRGBConfiguration.toLampLightData(): LampLightData {
    // Speed and brightness are percentages; brightness is reported as 0 while the lamp mode is off.
    val isEnabled = mode != MTDRGBMode.OFF
    // For example, speed 50 gives 1024 and brightness 50 gives 127.5, rounded to 128.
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
