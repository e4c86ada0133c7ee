/*
 * Semantics block that sets measurer as the designInfoProvider of the semantics node it is applied
 * to, so that node's design info comes from this Measurer2.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.designInfoProvider

/** 将 measurer 设为语义节点的设计信息提供者。 */
private class DesignInfoSemantics(
  private val measurer: Measurer2,
  ) : (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    receiver.designInfoProvider = this@DesignInfoSemantics.measurer
  }
}
