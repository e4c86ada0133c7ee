/*
 * Captures a cloned snapshot of the layout scope's container: the first capture fills both the
 * start and end states, and every later capture is sent to the channel.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

private class ConstraintLayoutCapture(
    val scope: ConstraintLayoutScope,
    val start: MutableState<RawConstraintSet?>,
    val end: MutableState<RawConstraintSet?>,
    val channel: Channel<RawConstraintSet>
) : Function0<Unit> {
    override fun invoke() {
        val constraintSetObject = RawConstraintSet(scope.containerObject.clone())
        // Either state being null counts as the first capture. trySend never suspends, so a
        // snapshot the channel cannot take at once is not sent.
        if (start.value == null || end.value == null) {
            start.value = constraintSetObject
            end.value = start.value
            return
        }
        channel.trySend(constraintSetObject)
    }
}
