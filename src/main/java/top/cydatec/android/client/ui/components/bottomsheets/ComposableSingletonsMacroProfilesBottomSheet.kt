/*
 * Supplies the pieces for a macro profile sheet as reusable composable lambdas: a styled white
 * confirm label, a prompt for the profile name, an empty slot and a plain cancel and confirm pair.
 * Each lambda is created once, as a field of a single object.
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

internal object `ComposableSingletons$MacroProfilesBottomSheetKt` {
    internal val `lambda$660316208`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_confirm),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * This lambda has no receiver, unlike the others, so it fits a plain composable slot.
     */
    internal val `lambda$2052751743`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_input_profile_name))
    }

    /**
     * Renders nothing. Passing it fills a slot with empty content.
     */
    internal val `lambda$1512241857`: @Composable () -> Unit = {}

    /**
     * This cancel and confirm pair uses the default Text styling, unlike the white 13 sp confirm
     * label above.
     */
    internal val `lambda$62363534`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    internal val `lambda$_1124613808`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_confirm))
    }
}
