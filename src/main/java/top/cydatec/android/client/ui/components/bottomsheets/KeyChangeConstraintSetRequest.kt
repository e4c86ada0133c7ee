/*
 * Turns the layout scope's current constraint container into a raw constraint set each time it is
 * invoked. The first call puts the same set into both start and end. Later calls, once both hold a
 * value, offer the set to the channel instead.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

private class KeyChangeConstraintSetRequest(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val rawConstraintSet = RawConstraintSet(scope.containerObject.clone())
        // Once both states are set, further constraint sets go through the channel
        if (start.value != null && end.value != null) {
            // trySend never suspends, and its result is ignored, so a set the channel cannot take
            // is lost.
            channel.trySend(rawConstraintSet)
        } else {
            // If only one of the two states is set, this branch overwrites both.
            start.value = rawConstraintSet
            end.value = start.value
        }
    }
}
