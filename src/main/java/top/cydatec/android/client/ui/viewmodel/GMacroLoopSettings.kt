/*
 * Chooses burst mode and cycle time separately, each from the macro if non-null, else the device
 * setting, else the fallback.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.MacroData

fun resolveGMacroLoopSetting(
    macroData: MacroData,
    deviceLoopSetting: GMacroLoopSetting?,
    fallbackLoopSetting: GMacroLoopSetting
): GMacroLoopSetting {
    val burstMode = macroData.burstMode ?: deviceLoopSetting?.burstMode ?: fallbackLoopSetting.burstMode
    // The two fields may come from different sources, such as the macro's burst mode with the
    // fallback cycle time.
    val cycleTime = macroData.cycleTime ?: deviceLoopSetting?.cycleTime ?: fallbackLoopSetting.cycleTime
    return GMacroLoopSetting(
        burstMode = burstMode,
        cycleTime = cycleTime
    )
}
