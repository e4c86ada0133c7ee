/*
 * Sets the designInfoProvider semantics property of a node to the given Measurer2. The suppressed
 * visibility checks at the top of the file let it refer to designInfoProvider and assign Measurer2
 * to it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package top.cydatec.android.client.ui.screen

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoSemantics(
    private val measurer: Measurer2
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        measurer.let { provider ->
            semantics.designInfoProvider = provider
        }
    }
}
