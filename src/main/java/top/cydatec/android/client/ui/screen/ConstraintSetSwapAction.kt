/*
 * Records the constraint set built in a ConstraintLayoutScope as a RawConstraintSet wrapping a
 * clone of the scope's container object. The first call stores that snapshot in both start and
 * end. Once both hold values, each later snapshot is sent to the channel instead.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSwapAction(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val current = RawConstraintSet(scope.containerObject.clone())
        when {
            // Once both sets are known, further changes are queued for animation
            start.value != null && end.value != null -> channel.trySend(current)

            else -> {
                start.value = current
                end.value = start.value
            }
        }
    }
}
