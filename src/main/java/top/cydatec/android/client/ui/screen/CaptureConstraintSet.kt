/*
 * Each call takes a RawConstraintSet snapshot of the scope's container object. Until both shared
 * start and end states hold a value, the snapshot seeds them. After that, each snapshot goes to
 * the channel for a consumer.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

// The first snapshot seeds both start and end; later snapshots are sent to the channel.
class CaptureConstraintSet(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {

    override fun invoke() {
        val set = RawConstraintSet(scope.containerObject.clone())
        if (start.value != null && end.value != null) {
            // trySend never suspends. If the channel is full or closed, the result is ignored and
            // this snapshot is dropped.
            channel.trySend(set)
        } else {
            start.value = set
            // Reading start.value here makes end refer to the same set object that was just stored
            // in start.
            end.value = start.value
        }
    }
}
