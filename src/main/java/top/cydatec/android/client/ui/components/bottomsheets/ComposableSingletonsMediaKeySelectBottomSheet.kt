/*
 * Holds the confirm label of a media key selection sheet as one composable lambda with a RowScope
 * receiver, created once and shared by every caller.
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

internal object `ComposableSingletons$MediaKeySelectBottomSheetKt` {
    /**
     * The label is white at 13 sp and medium weight, the same style as the confirm labels in the
     * other sheets.
     */
    internal val `lambda$_527104173`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_confirm),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
