/*
 * Snapshots the ConstraintLayout scope's current constraints each time it is invoked. The first
 * snapshot becomes both the start and end state, and every later one is queued on a channel.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

private class ConstraintSetCapture(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val constraintSet = RawConstraintSet(scope.containerObject.clone())
        // The first capture seeds both states; later ones go through the channel
        if (start.value == null || end.value == null) {
            start.value = constraintSet
            end.value = start.value
        } else {
            // trySend never suspends, and its result is not checked, so a snapshot the channel
            // cannot accept at that moment is not queued.
            channel.trySend(constraintSet)
        }
    }
}
