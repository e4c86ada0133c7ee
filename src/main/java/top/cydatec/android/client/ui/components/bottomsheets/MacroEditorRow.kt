/*
 * Rows of a macro editor list, where each row is either a step's action or an interval of some
 * duration.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.ui.viewmodel.MacroStepInfo

private sealed class MacroEditorRow {
    data class Action(
        val stepIndex: Int,
        val actionNumber: Int,
        val step: MacroStepInfo
    ) : MacroEditorRow()

    /**
     * afterStepIndex may be null, and the two flags record whether an action comes before and
     * after it.
     */
    data class Interval(
        val afterStepIndex: Int?,
        val duration: Long,
        val hasPreviousAction: Boolean,
        val hasNextAction: Boolean
    ) : MacroEditorRow()
}
