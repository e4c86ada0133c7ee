/*
 * Callback that flips remeasureRequesterState to invalidate measure passes that read it, such as
 * ConstraintMeasurePolicy's, and sets constraintSet.knownDirty before that pass runs.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

private class ConstraintRemeasureToggle(
  private val remeasureRequesterState: MutableState<Boolean>,
  private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
  override fun invoke() {
    val state =
      remeasureRequesterState
    state.value = !state.value
    constraintSet.knownDirty = true
  }
}
