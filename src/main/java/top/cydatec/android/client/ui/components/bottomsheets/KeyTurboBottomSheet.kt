/*
 * Shows a bottom sheet where the user picks a turbo mode for one gamepad key.
 * KeyTurboSelectContent keeps a pending choice, starting from turboKey.state. Each
 * TurboKeyStateOption tile overwrites that choice when tapped, and it is handed out through
 * onClickConfirm only when the confirm button is pressed. Closing the sheet or pressing cancel
 * calls onClickCancel and passes no state back. The auto tile is composed only when
 * turboKey.supportAuto is true.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.theme.themeColor

@Composable
fun KeyTurboSelectContent(
    modifier: Modifier = Modifier,
    turboKey: GamepadTurboKey,
    onClickConfirm: (GamepadTurboKeyState) -> Unit = {},
    onClickCancel: () -> Unit = {},
) {
    // remember has no keys, so turboKey.state is read only once, when this content first enters
    // composition; a later turboKey passed in with a different state does not reset currentState.
    var currentState by remember { mutableStateOf(turboKey.state) }
    // clip comes before background, so the white fill gets the rounded top corners;
    // navigationBarsPadding adds the system navigation bar inset on top of the 20 dp bottom
    // padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color.White)
            .padding(bottom = 20.dp)
            .navigationBarsPadding()
    ) {
        // Closing from the title bar uses the same callback as the cancel button, so the pending
        // choice is dropped either way.
        BottomSheetTitleBar(
            title = stringResource(R.string.text_turbo_title),
            onClose = onClickCancel,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.text_turbo_effect_key),
                color = Color(0xFF666666),
                fontSize = 13.sp
            )
            // This 40 dp tile shows the affected key, turboKey.key, centred inside a 2 dp grey
            // outline.
            Box(
                modifier = Modifier
                    .padding(start = 9.dp)
                    .size(40.dp)
                    .background(Color(0xFFEEEEEE))
                    .border(2.dp, Color(0xFF717375), RoundedCornerShape(5.dp))
            ) {
                GamepadKeyContent(
                    modifier = Modifier.align(Alignment.Center),
                    key = turboKey.key,
                    fontSize = 15.sp
                )
            }
        }
        Spacer(modifier = Modifier.height(40.dp))
        // Each option is 90 dp wide, so the row spans at most 3 × 90 + 2 × 15 = 300 dp.
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 连发模式：无
            TurboKeyStateOption(
                text = stringResource(R.string.text_turbo_mode_no),
                desc = stringResource(R.string.text_turbo_normal_desc),
                imageId = R.drawable.ic_turbo_off,
                isChecked = currentState == GamepadTurboKeyState.OFF,
                onClick = { currentState = GamepadTurboKeyState.OFF }
            )
            // 连发模式：手动
            TurboKeyStateOption(
                text = stringResource(R.string.text_turbo_mode_manual),
                desc = stringResource(R.string.text_turbo_manual_desc),
                imageId = R.drawable.ic_turbo_manual,
                isChecked = currentState == GamepadTurboKeyState.ON,
                onClick = { currentState = GamepadTurboKeyState.ON }
            )
            // 连发模式：自动
            if (turboKey.supportAuto) {
                // Without this tile the row holds two options and is 2 × 90 + 15 = 195 dp wide.
                // Each tile's isChecked compares against currentState, so at most one tile is
                // highlighted at a time.
                TurboKeyStateOption(
                    text = stringResource(R.string.text_turbo_mode_auto),
                    desc = stringResource(R.string.text_turbo_auto_desc),
                    imageId = R.drawable.ic_turbo_auto,
                    isChecked = currentState == GamepadTurboKeyState.AUTO,
                    onClick = { currentState = GamepadTurboKeyState.AUTO }
                )
            }
        }
        Spacer(modifier = Modifier.height(45.dp))
        // The confirm lambda reads currentState when it is tapped, so it reports the last tile the
        // user chose rather than the starting state.
        BottomSheetConfirmCancelButtons(
            onConfirm = { onClickConfirm(currentState) },
            onCancel = onClickCancel
        )
    }
}

@Composable
fun TurboKeyStateOption(
    modifier: Modifier = Modifier,
    text: String,
    desc: String,
    @DrawableRes imageId: Int,
    isChecked: Boolean = false,
    onClick: () -> Unit = {}
) {
    // The remembered interaction source is paired with a null indication, so a tap shows no
    // ripple; selection is shown only through the border, the title colour and the check icon.
    val interactionSource = remember { MutableInteractionSource() }
    // clip comes first, so both the border and the grey fill follow the 5 dp rounded shape. run
    // returns the chain unchanged when the tile is not checked. The border modifier draws over its
    // content, so the 3 dp outline stays visible above the background that follows it. clickable
    // is last, so the whole 90 × 140 dp tile takes taps.
    Box(
        modifier = modifier
            .size(width = 90.dp, height = 140.dp)
            .clip(RoundedCornerShape(5.dp))
            .run {
                if (isChecked) border(3.dp, themeColor, RoundedCornerShape(5.dp))
                else this
            }
            .background(Color(0xFFF5F5F5))
            .clickable(
                indication = null,
                interactionSource = interactionSource,
                onClick = onClick
            )
    ) {
        // 文本部分
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 12.dp, start = 4.dp, end = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title switches to themeColor when checked, matching the border colour.
            Text(
                text = text,
                color = if (isChecked) themeColor else Color(0xFF282425),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = desc,
                color = Color(0xFF666666),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The illustration spans the tile width and sits at the bottom, while the text column is
        // pinned to the top with 12 dp of padding.
        Image(
            painter = painterResource(imageId),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
        )
        // Box draws later children on top, so this check icon sits over the bottom-right corner of
        // the illustration.
        if (isChecked) {
            // 表示该项被选中的图标
            Image(
                painter = painterResource(R.drawable.ic_turbo_checked),
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

@Preview
@Composable
fun KeyTurboBottomSheetPreview() {
    // supportAuto is true, so the preview shows all three tiles, with OFF checked. Both callbacks
    // keep their no-op defaults.
    KeyTurboSelectContent(
        turboKey = GamepadTurboKey(
            key = GamepadKey.A,
            state = GamepadTurboKeyState.OFF,
            supportAuto = true
        )
    )
}
