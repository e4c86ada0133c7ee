/*
 * Provides the labels and the icon for a macro recording sheet as reusable composable lambdas.
 * There is a large white "done" label, a themed save icon and a plain cancel and confirm pair.
 * Because they are object fields, callers get the same instances each time.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

internal object `ComposableSingletons$MacroRecordingBottomSheetKt` {
    /**
     * This label uses 18 sp, larger than the 13 sp labels in the other sheets. Its white color
     * needs a dark or colored container behind it to stay readable.
     */
    internal val `lambda$_1198935615`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_macro_manual_done),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * The content description is null, so accessibility services announce nothing for this icon.
     * Its size is fixed at 24 dp and it is tinted with themeColor.
     */
    internal val `lambda$_273946358`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Save,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = themeColor,
        )
    }

    /**
     * Unstyled cancel text, paired with the unstyled confirm text below.
     */
    internal val `lambda$_984551338`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    internal val `lambda$_1456890984`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_confirm))
    }
}
