/*
 * Supplies the cancel and confirm labels as composable lambdas with a RowScope receiver, the shape
 * that Material button content takes. Each one is a val of a single object, so every caller that
 * passes it gets the same lambda instance.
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

internal object `ComposableSingletons$BottomSheetConfirmCancelButtonsKt` {
    /**
     * The cancel label is opaque dark grey. Both labels use 13 sp at medium weight, so the two
     * buttons match in size.
     */
    internal val `lambda$177889434`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_cancel),
            color = Color(0xFF333333),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    internal val `lambda$897338307`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_confirm),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
