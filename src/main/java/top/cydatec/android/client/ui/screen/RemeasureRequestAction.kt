/*
 * Requests a fresh measure by flipping the boolean remeasure flag that
 * ConstraintLayoutMeasurePolicy reads, and marks the constraint set dirty so it is re-applied.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

class RemeasureRequestAction(
    private val remeasureRequesterState: MutableState<Any?>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {

    override fun invoke() {
        // The cast throws unless the state already holds a non-null Boolean.
        remeasureRequesterState.value = !(remeasureRequesterState.value as Boolean)
        constraintSet.setKnownDirty(true)
    }

}
