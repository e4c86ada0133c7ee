package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroKeyState

/**
 * displayKeyStateList is derived only at construction, so copy() with a new keyStateList keeps the
 * old filtered list.
 */
data class MacroStepInfo(
    val keyStateList: List<Pair<GamepadKey, MacroKeyState>>,
    val timestamp: Long,
    val duration: Long,
    // By default only keys that are not released are shown
    val displayKeyStateList: List<Pair<GamepadKey, MacroKeyState>> = keyStateList.filter { !it.second.isReleased }
)

/**
 * Removes step [stepIndex]; false when there is none. A deleted key step also takes the empty steps directly
 * after it.
 */
internal fun MutableList<MacroStepInfo>.removeStepWithItsPauses(stepIndex: Int): Boolean {
    val targetStep = getOrNull(stepIndex) ?: return false
    removeAt(stepIndex)

    if (!targetStep.displayKeyStateList.isNullOrEmpty()) {
        // Each removal shifts the next step into stepIndex, so the same index is checked
        // again until a key step or the end of the list.
        while (true) {
            val nextStep = getOrNull(stepIndex) ?: break
            if (nextStep.displayKeyStateList.isNullOrEmpty()) {
                removeAt(stepIndex)
            } else {
                break
            }
        }
    }
    return true
}
