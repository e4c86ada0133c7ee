/*
 * Draws the bottom action bar of a gamepad settings screen: a centered row with an optional reset
 * button and an apply button. The caller owns all state. Two flags decide whether reset is shown
 * and whether apply is enabled, and the two lambdas receive the clicks. Nothing is remembered
 * here. A disabled apply button uses the same faint white for its background, icon and label.
 */
package top.cydatec.android.client.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

/**
 * The defaults let the preview call this with no arguments. Both click handlers do nothing unless
 * they are supplied, and applyButtonText must be a string resource id.
 */
@Composable
fun GamepadSettingBottomButtons(
    modifier: Modifier = Modifier,
    isApplyButtonEnable:Boolean=true,
    isResetButtonShow:Boolean=true,
    @StringRes applyButtonText: Int = R.string.action_custom_apply,
    onResetClick: () -> Unit = {},
    onApplyClick: () -> Unit = {}
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The Box fills the full width, and this Row is aligned to its center, so the buttons stay
        // horizontally centered on any screen width. This overrides the Box's TopStart alignment.
        Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The spacer is inside this branch, so hiding reset also removes the gap and leaves
            // the apply button centered by itself.
            if (isResetButtonShow) {
                Button(onClick = onResetClick, modifier = Modifier.size(100.dp, 40.dp),
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(0.1f)
                    ),
                ) {
                    Text(text = stringResource(R.string.action_custom_reset), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(modifier = Modifier.width(13.dp))
            }
            // When isApplyButtonEnable is false, clicks never reach onApplyClick and the
            // background switches to disabledContainerColor.
            Button(onClick = onApplyClick, modifier = Modifier.size(100.dp, 40.dp), enabled = isApplyButtonEnable,
                shape = RoundedCornerShape(5.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    disabledContainerColor = Color.White.copy(0.1f)
                ),
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_gampad_setting_apply),
                    alignment = Alignment.Center,
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(
                        color = if (isApplyButtonEnable) themeColor else Color.White.copy(0.1f)
                    ),
                    modifier = Modifier.align(Alignment.CenterVertically)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(applyButtonText),
                    fontWeight = FontWeight.Medium,
                    fontSize = 13.sp,
                    color = if (isApplyButtonEnable) themeColor else Color.White.copy(0.1f)
                )
            }
        }
    }
}

/**
 * Shows the default state: reset visible, apply enabled, with the default label.
 */
@Preview
@Composable
fun GamepadSettingBottomButtonsPreview() {
    GamepadSettingBottomButtons()
}
