/*
 * Holds one shared composable lambda that draws the confirm button's label for the keyboard
 * selection sheet. A stored RowScope lambda wraps a plain function that renders the localized
 * confirm string as white, 13sp, medium-weight text.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R

/**
 * Shared composable lambdas of KeyboardSelectBottomSheet.
 */
object `ComposableSingletons$KeyboardSelectBottomSheetKt` {
    /** Content of the confirm button. */
    @Composable
    fun lambda_178059619(rowScope: RowScope) {
        // The label is read from string resources, so it follows the app's current locale.
        Text(text = stringResource(id = R.string.text_confirm), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }

    /**
     * The cast gives the wrapper the RowScope receiver type that callers pass as content, and the
     * annotation silences the unchecked-cast warning.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$_178059619`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-178059619, false, @Composable { rowScope: RowScope ->
            lambda_178059619(rowScope)
        }) as @Composable RowScope.() -> Unit
}
