/*
 * Draws a controller lighting settings page and reports every edit through callbacks, keeping no
 * light values of its own. LightScreen layers a gamepad background under a scrolling
 * LightSettingContent, with Apply and Reset buttons pinned below it. The only local state is
 * whether the reset confirmation dialog is showing. LightSettingContent reads the first lamplight
 * entry of uiState and derives the shown colour and brightness from it, or hands the whole layout
 * to MTDLightSettingContent when uiState.mtdMode is set.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.LampLightData
import top.cydatec.android.client.data.model.LampLightSettingData
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.CustomSwitch
import top.cydatec.android.client.ui.components.GamepadLightDisplayLayer
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.SegmentedSimple
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.LightSettingState

/**
 * Callbacks pass straight through to LightSettingContent, except Reset, which goes through a
 * confirmation dialog first, and Apply, which the bottom buttons call directly.
 */
@Composable
fun LightScreen(
    modifier: Modifier = Modifier,
    uiState: LightSettingState = LightSettingState(),
    @DrawableRes imageId: Int? = R.drawable.gamepad_1002_2016_nolight,
    @DrawableRes lightImageId: Int? = R.drawable.gamepad_1002_2016_light,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
    onBreathSwitchChange: (Boolean) -> Unit = {},
    onModeChange: (changeMode: Int) -> Unit = {},
    onBreathSpeedChange: (Int) -> Unit = {},
    onBrightnessChange: (Int) -> Unit = {},
    onClickColorButton: (Color) -> Unit = {},
) {
    // The flag is held with remember, so it survives recomposition but lives only as long as this
    // composition does.
    var showResetDialog by remember { mutableStateOf(false) }
    if (showResetDialog) {
        // Dismissing the dialog by tapping outside it, pressing back, or choosing Cancel only
        // hides it. Only Confirm calls onClickReset, and it hides the dialog first.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showResetDialog = false
                    onClickReset()
                }) { Text(text = stringResource(R.string.text_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) {
                    Text(text = stringResource(R.string.text_cancel))
                }
            },
            title = { Text(text = stringResource(R.string.title_reset_light)) },
            text = { Text(text = stringResource(R.string.text_reset_light)) },
        )
    }

    // The Box draws its children in order, so the background image comes first and the settings
    // column sits on top of it.
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // A null imageId falls back to the default no-light drawable here, but LightSettingContent
        // still receives the raw value, which may be null.
        GamepadSettingBackground(imageId = imageId ?: R.drawable.gamepad_1002_2016_nolight)

        // The caller's modifier is applied only on the outer Box, so anything it carries, such
        // as padding, takes effect once.
        Column(
            modifier = Modifier
                .fillMaxSize(),
        ) {
            // weight(1f) gives this scrolling column whatever height is left after the spacer and
            // buttons. Long content then scrolls while the buttons stay at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                LightSettingContent(
                    modifier = Modifier.padding(top = 10.dp),
                    uiState = uiState,
                    imageId = imageId,
                    lightImageId = lightImageId,
                    onBreathSwitchChange = onBreathSwitchChange,
                    onModeChange = onModeChange,
                    onBreathSpeedChange = onBreathSpeedChange,
                    onBrightnessChange = onBrightnessChange,
                    onClickColorButton = onClickColorButton,
                )
            }
            // heightIn(min) keeps at least 10 dp between the content and the buttons, even when
            // the content fills the space.
            Spacer(modifier = Modifier.heightIn(min = 10.dp))
            // Apply is enabled only while uiState.isLightChanged is true. Reset only opens the
            // dialog declared above.
            GamepadSettingBottomButtons(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isLightChanged,
                onResetClick = { showResetDialog = true },
                onApplyClick = onClickApply,
            )
        }
    }
}

/**
 * Renders the light controls from uiState. Every interaction is sent out as a callback, and the
 * displayed values change only when the caller supplies a new uiState.
 */
@Composable
fun LightSettingContent(
    modifier: Modifier = Modifier,
    uiState: LightSettingState = LightSettingState(),
    @DrawableRes imageId: Int? = R.drawable.gamepad_1002_2016_nolight,
    @DrawableRes lightImageId: Int? = R.drawable.gamepad_1002_2016_light,
    onBreathSwitchChange: (Boolean) -> Unit = {},
    onModeChange: (changeMode: Int) -> Unit = {},
    onBreathSpeedChange: (Int) -> Unit = {},
    onBrightnessChange: (Int) -> Unit = {},
    onClickColorButton: (Color) -> Unit = {},
) {
    // With a non-null mtdMode, the whole layout is delegated and the function returns. Everything
    // below runs only when mtdMode is null.
    if (uiState.mtdMode != null) {
        MTDLightSettingContent(
            modifier,
            uiState,
            imageId,
            lightImageId,
            onBreathSwitchChange,
            onModeChange,
            onBreathSpeedChange,
            onBrightnessChange,
            onClickColorButton
        )
        return
    }
    // Only the first lamplight entry is displayed. When lightData or lamplight is null, data is
    // null and the defaults below apply.
    val data = uiState.lightData?.lamplight?.first()
    // Builds the colour from the entry's R, G and B fields. With no data, the theme colour is
    // shown instead.
    val color = data?.let { Color(it.R, it.G, it.B) } ?: themeColor
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.text_open_light),
                    color = Color.White,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.width(10.dp))
                // The switch reads as on for any brightness above zero. Toggling sends full 255 or
                // 0, so a light at 80 that is turned off and on again comes back at 255, not 80.
                CustomSwitch(
                    checked = (data?.brightness ?: 0) > 0,
                    onCheckedChange = { onBrightnessChange(if (it) 255 else 0) },
                )
            }
            Spacer(modifier = Modifier.height(40.dp))
            // With no data, the preview layer draws at brightness 255, while the on/off switch and
            // the sliders fall back to 0.
            GamepadLightDisplayLayer(
                imageId = imageId,
                lightImageId = lightImageId,
                color = color,
                brightness = data?.brightness ?: 255,
            )
            Spacer(modifier = Modifier.height(36.dp))
            if (uiState.mtdMode != null) {
                val mtdModeRainbow = stringResource(R.string.text_mtd_light_rainbow)
                val mtdModeSolid = stringResource(R.string.text_mtd_light_solid)
                val mtdModeItems = listOf(mtdModeRainbow, mtdModeSolid)
                SegmentedSimple(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    options = mtdModeItems,
                    value = when (uiState.mtdMode) {
                        0 -> mtdModeRainbow
                        else -> mtdModeSolid
                    },
                    block = true,
                    onChange = {
                        onModeChange(if (it != mtdModeRainbow) 1 else 0)
                    }
                )
                Spacer(modifier = Modifier.height(20.dp))
            }
            if (uiState.mtdMode != 0) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.text_light_color),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // clip comes before clickable, so both the touch area and the ripple are
                    // circular. The click passes the colour currently shown, which is the theme
                    // colour when there is no data.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable {
                                onClickColorButton(color)
                            }
                    ) {
                        Image(painterResource(R.drawable.ic_light_color_circle), null)
                        // A 24 dp swatch of the current colour is centred over the ring image, so
                        // the button previews the active colour.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(color)
                                .align(Alignment.Center)
                        )
                    }
                    // The weighted spacer takes up the free width and pushes the brightness label
                    // and slider to the row's right end.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.text_light_brightness),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The slider works in floats from 0 to 255. toInt() truncates, so a drag
                    // position of 127.8 is reported as 127.
                    CustomSlider(
                        modifier = Modifier.width(140.dp),
                        value = data?.brightness?.toFloat() ?: 0f,
                        valueRange = 0f..255f,
                        onValueChange = { onBrightnessChange(it.toInt()) },
                    )
                }
            } else {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.text_light_brightness),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Same brightness slider as in the first branch, laid out without the colour
                    // picker. The spacer keeps it right-aligned.
                    CustomSlider(
                        modifier = Modifier.width(140.dp),
                        value = data?.brightness?.toFloat() ?: 0f,
                        valueRange = 0f..255f,
                        onValueChange = { onBrightnessChange(it.toInt()) },
                    )
                }
            }
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.text_light_breath_switch),
                    color = Color.White,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.width(10.dp))
                // The switch is checked only when breathSwitch is exactly 1. The Boolean is passed
                // through unchanged, so mapping it back to the stored value is left to the caller.
                CustomSwitch(
                    checked = data?.breathSwitch == 1,
                    onCheckedChange = onBreathSwitchChange,
                )
                if (uiState.mtdMode == null) {
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.text_light_frequency),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Breathing speed uses a wider 0 to 2048 range. Values are truncated to Int
                    // the same way as brightness, and the slider shows 0 when there is no data.
                    CustomSlider(
                        modifier = Modifier.width(140.dp),
                        value = data?.breathSpeed?.toFloat() ?: 0f,
                        valueRange = 0f..2048f,
                        onValueChange = { onBreathSpeedChange(it.toInt()) },
                    )
                }
            }
        }
    }
}

/**
 * Previews the screen with a single lamplight entry and a different gamepad's image pair, which
 * exercises the non-default imageId and lightImageId paths.
 */
@Preview
@Composable
fun LightScreenPreview() {
    // Only uiState and the images are given, so all callbacks are the default no-ops and the
    // preview does not react to input.
    LightScreen(
        uiState = LightSettingState(
            lightData = LampLightData(lamplight = listOf(LampLightSettingData(255, 0, 0, 0, 0, 255))),
        ),
        imageId = R.drawable.gamepad_100f_200b_nolight,
        lightImageId = R.drawable.gamepad_100f_200b_light,
    )
}
