/*
 * On each call, takes a snapshot of the scope's container as a new constraint set and routes it.
 * Once both start and end are set, the snapshot goes into the channel; otherwise both states are
 * set to that same first snapshot.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

private class ConstraintSetUpdater(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : Function0<Unit> {
    override fun invoke() {
        val newSet = RawConstraintSet(scope.containerObject.clone())
        // trySend never suspends, and its result is ignored.
        if (start.value != null && end.value != null) channel.trySend(newSet)
        else {
            start.value = newSet
            end.value = start.value
        }
    }
}
