/*
 * One timeline row, giving a key's state within a macro step plus that step's duration and index.
 * records() always sets the timestamp to 0.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroKeyState

data class MacroRecordLinearData(
    val key: GamepadKey,
    val state: MacroKeyState,
    val timestamp: Long,
    val duration: Long,
    val stepIndex: Int
)
