/*
 * Holds the confirm label of a mouse selection sheet as a single composable lambda with a RowScope
 * receiver, stored as an object field.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R

internal object `ComposableSingletons$MouseSelectBottomSheetKt` {
    /**
     * The style is white, 13 sp and medium weight, so the label matches the confirm buttons of the
     * other sheets.
     */
    internal val `lambda$828238831`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_confirm),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
