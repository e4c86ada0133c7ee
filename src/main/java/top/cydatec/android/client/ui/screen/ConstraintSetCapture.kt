/*
 * Each run snapshots the scope's container into a raw constraint set. The first run stores that
 * snapshot in both start and end. Once both are set, later snapshots go to the channel instead.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetCapture(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {

    override fun invoke() {
        val dsl = RawConstraintSet(scope.containerObject.clone())
        // Once both states are set, later snapshots go through the channel.
        if (start.value != null && end.value != null) {
            // trySend never suspends; if the channel cannot take the value, it is dropped.
            channel.trySend(dsl)
            return
        }

        start.value = dsl
        // end holds the same instance as start.
        end.value = start.value
    }
}
