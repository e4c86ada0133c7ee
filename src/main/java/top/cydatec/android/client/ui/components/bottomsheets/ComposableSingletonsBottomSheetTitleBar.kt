/*
 * Holds one composable lambda with a BoxScope receiver that draws nothing, for any Box-scoped slot
 * that must stay empty.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$BottomSheetTitleBarKt` {
    internal val `lambda$_581193041`: @Composable BoxScope.() -> Unit = {}
}
