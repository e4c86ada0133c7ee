/*
 * Callback that takes a snapshot of the scope's current constraints by cloning containerObject.
 * The first snapshot becomes the value of both start and end. After both hold a value, each later
 * snapshot is sent to channel, and neither state changes.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetCapture(
  private val scope: ConstraintLayoutScope,
  private val start: MutableState<RawConstraintSet?>,
  private val end: MutableState<RawConstraintSet?>,
  private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
  override fun invoke() {
    val nextConstraintSet = scope.containerObject.clone()
    if (start.value != null && end.value != null) {
      channel.trySend(RawConstraintSet(nextConstraintSet))
    } else {
      start.value = RawConstraintSet(nextConstraintSet)
      end.value = start.value
    }
  }
}
