/*
 * Immutable pair of integer burst mode and cycle time values.
 */
package top.cydatec.android.client.ui.viewmodel

data class GMacroLoopSetting(
    val burstMode: Int,
    val cycleTime: Int
)
