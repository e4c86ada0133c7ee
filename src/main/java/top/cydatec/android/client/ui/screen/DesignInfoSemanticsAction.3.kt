package top.cydatec.android.client.ui.screen

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.setDesignInfoProvider

/**
 * Sets the measurer as the design info provider in the semantics.
 */
private class DesignInfoSemanticsAction(
    private val measurer: Measurer2,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // The measurer becomes this node's design info provider, readable through its semantics
        // properties.
        receiver.setDesignInfoProvider(measurer)
    }
}
