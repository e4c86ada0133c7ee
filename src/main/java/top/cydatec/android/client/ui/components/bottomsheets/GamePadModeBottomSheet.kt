/*
 * Shows a bottom sheet body where the user picks one of two GMacroGamepadMode values, Macro or
 * Touch, and reports the choice. GamePadModeContent keeps the pending pick in local state and
 * renders one GamePadModeOption per mode. It hands the pick to onClickConfirm only when the
 * confirm button is pressed. Each option is stateless: it draws a highlighted border and a check
 * mark from the isChecked flag it receives and reports taps through onClick, so the parent decides
 * which card is selected. Closing or cancelling calls onClickCancel and drops the pending pick.
 */
package top.cydatec.android.client.ui.components.bottomsheets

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import top.cydatec.android.client.data.GMacroGamepadMode
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Draws the title bar, the two mode cards and the confirm/cancel row inside a white sheet with
 * rounded top corners; navigationBarsPadding keeps the buttons above the system navigation bar.
 */
@Composable
fun GamePadModeContent(
    modifier: Modifier = Modifier,
    currentMode: GMacroGamepadMode = GMacroGamepadMode.Macro,
    onClickConfirm: (GMacroGamepadMode) -> Unit = {},
    onClickCancel: () -> Unit = {},
) {
    // The pick is seeded from currentMode once; because remember has no key, a later change of
    // currentMode does not reset it while this composable stays in composition. Tapping a card
    // only rewrites this state, e.g. tapping the Touch card turns Macro's border off and Touch's
    // on.
    val selectedMode = remember { mutableStateOf(currentMode) }
    Column(
        modifier = modifier
            .clip(shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(color = Color(0xFFFFFFFF))
            .padding(bottom = 20.dp)
            .navigationBarsPadding()
    ) {
        // The close icon and the cancel button share onClickCancel, so both leave the mode
        // unchanged.
        BottomSheetTitleBar(
            title = stringResource(R.string.text_game_mode_switch),
            onClose = onClickCancel
        )
        Spacer(modifier = Modifier.height(10.dp))
        // At most one card is checked at a time, since each compares the same selectedMode against
        // its own mode.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp, alignment = Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
            content = {
                GamePadModeOption(
                    text = stringResource(R.string.text_gamepad_mode_title),
                    desc = stringResource(R.string.text_gamepad_mode_desc),
                    imageId = R.drawable.ic_mode_hid,
                    isChecked = selectedMode.value == GMacroGamepadMode.Macro,
                    onClick = { selectedMode.value = GMacroGamepadMode.Macro }
                )
                GamePadModeOption(
                    text = stringResource(R.string.text_screen_mapping_mode_title),
                    desc = stringResource(R.string.text_screen_mapping_mode_desc),
                    imageId = R.drawable.ic_mode_android_bluetooth,
                    isChecked = selectedMode.value == GMacroGamepadMode.Touch,
                    onClick = { selectedMode.value = GMacroGamepadMode.Touch }
                )
            }
        )
        Spacer(
            modifier = Modifier.height(25.dp)
        )
        // Confirm reads selectedMode at tap time, so the last card tapped is the mode that is
        // sent.
        BottomSheetConfirmCancelButtons(
            onConfirm = { onClickConfirm(selectedMode.value) },
            onCancel = onClickCancel,
        )
    }
}

/**
 * Renders a 70dp card with a title, a description and an icon; selection is driven entirely by the
 * caller's isChecked.
 */
@Composable
fun GamePadModeOption(
    modifier: Modifier = Modifier,
    text: String,
    desc: String,
    imageId: Int,
    isChecked: Boolean = false,
    onClick: () -> Unit = {},
) {
    // Kept across recompositions and paired with indication = null, so taps select the card
    // without a ripple.
    val mutableInteractionSource = remember { MutableInteractionSource() }
    // Modifier order matters: horizontal padding comes before clip, border and background, so the
    // rounded grey card and its border are inset 24dp from each side. The border comes before
    // background in the chain and is drawn over the grey fill.
    Box(
        modifier = modifier
            .height(70.dp)
            .padding(horizontal = 24.dp)
            .clip(shape = RoundedCornerShape(5.dp))
            .then(other = if (isChecked) Modifier.border(width = 3.dp, color = themeColor, shape = RoundedCornerShape(5.dp)) else Modifier)
            .background(color = Color(0xFFF5F5F5))
            .clickable(interactionSource = mutableInteractionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The text column takes weight(1f), so it fills the width left after the mode icon, which
        // keeps its natural size at the end of the row.
        Row(
            modifier = Modifier.padding(start = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp, alignment = Alignment.CenterVertically),
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            text = text,
                            color = themeColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = desc,
                            color = Color(0xFF666666),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Left,
                            lineHeight = 15.sp,
                        )
                    }
                )
                Image(
                    painter = painterResource(imageId),
                    contentDescription = null,
                    modifier = Modifier
                )
            }
        )
        // The check mark overlays the bottom-right corner of the Box, and only on the selected
        // card.
        if (isChecked) {
            Image(
                painter = painterResource(R.drawable.ic_turbo_checked),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
            )
        }
    }
}

/**
 * Preview with Macro preselected; the default callbacks do nothing, so confirm and cancel have no
 * effect here.
 */
@Preview
@Composable
fun GamePadModePreview() {
    GamePadModeContent(
        currentMode = GMacroGamepadMode.Macro
    )
}
