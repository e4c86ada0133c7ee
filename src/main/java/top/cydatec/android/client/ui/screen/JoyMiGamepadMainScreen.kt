package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R

/**
 * These are empty composables, so a slot given one of them renders nothing.
 */
private val emptyContent1: @Composable (() -> Unit) = {}

private val emptyContent2: @Composable (() -> Unit) = {}

private val emptyContent3: @Composable (() -> Unit) = {}

private val emptyContent4: @Composable (() -> Unit) = {}

/**
 * The RowScope receiver lets this fill a RowScope content slot such as a button's. It uses white
 * 13sp text.
 */
private val applyToDeviceButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.text_apply_to_device),
        color = Color.White,
        fontSize = 13.sp
    )
}
