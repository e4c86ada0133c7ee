/*
 * Builds the settings screen for a gamepad's "other" options: a white full-screen box with a
 * background image and a scrollable column of setting cards, with apply/reset buttons below. The
 * screen holds no setting values itself. It reads everything from JoyMiOtherSettingState and
 * passes user actions out through callbacks. The only local state is two flags that control the
 * confirmation dialogs. Each dialog closes first and then calls its callback, so a confirmed reset
 * runs exactly once for each tap.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import top.cydatec.android.client.R
import top.cydatec.android.client.data.JoyMiSleepConfig
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.JoyMiOtherSettingState

/**
 * Stateless apart from the two dialog flags. The caller owns uiState and must feed back new state
 * after onShutdownTimeChanged, onClickApply or a reset, because nothing here changes uiState.
 * imageId is the only parameter without a default, so every caller has to supply the background
 * drawable.
 */
@Composable
fun JoyMiOthersScreen(
    modifier: Modifier = Modifier,
    uiState: JoyMiOtherSettingState = JoyMiOtherSettingState(),
    @DrawableRes imageId: Int,
    applyButtonText: Int = R.string.action_custom_apply,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
    onClickResetGamepad: () -> Unit = {},
    onShutdownTimeChanged: (Int) -> Unit = {}
) {
    // Kept with remember, so the flag survives recomposition but is lost if the screen leaves
    // composition. This flag is set only by the bottom buttons' reset handler.
    var showResetDialog by remember { mutableStateOf(false) }
    // Set only by the reset-controller button inside JoyMiOtherContent. The child does not get
    // onClickResetGamepad directly, so the real reset always goes through the confirmation dialog.
    var showResetGamepadDialog by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .background(color = Color.White)
            .fillMaxSize()
    ) {
        // Drawn first inside the Box, so it sits beneath the scrollable column and the dialogs.
        GamepadSettingBackground(imageId = imageId)

        // The scroll state is remembered, so the scroll position persists across recompositions
        // while the content changes.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The modifier argument is left out here, so the content uses its default Modifier.
            JoyMiOtherContent(
                uiState = uiState,
                onClickResetGamepad = { showResetGamepadDialog = true },
                onShutdownTimeChanged = onShutdownTimeChanged
            )

            Spacer(modifier = Modifier.weight(1f))

            // Apply is enabled only while uiState.isOtherSettingChanged is true. isResetButtonShow
            // is passed as false, and onResetClick is the only path that can open the first
            // dialog.
            GamepadSettingBottomButtons(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isOtherSettingChanged,
                isResetButtonShow = false,
                applyButtonText = applyButtonText,
                onResetClick = { showResetDialog = true },
                onApplyClick = onClickApply,
            )
        }

        if (showResetDialog) {
            // Dismissing by tapping outside or pressing back only clears the flag and never calls
            // onClickReset.
            AlertDialog(
                onDismissRequest = { showResetDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        showResetDialog = false
                        onClickReset()
                    }) {
                        Text(
                            text = stringResource(id = R.string.text_reset),
                            color = themeColor,
                            fontSize = 14.sp
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showResetDialog = false }) {
                        Text(
                            text = stringResource(id = R.string.action_cancel),
                            color = Color(0xFF333333),
                            fontSize = 14.sp
                        )
                    }
                },
                title = {
                    Text(text = stringResource(id = R.string.text_reset))
                },
                text = {
                    Text(text = stringResource(id = R.string.text_reset_confirm))
                }
            )
        }

        if (showResetGamepadDialog) {
            // Uses the same layout as the reset dialog, with controller-specific title and text.
            // Only the confirm button calls onClickResetGamepad, and it clears the flag before the
            // call.
            AlertDialog(
                onDismissRequest = { showResetGamepadDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        showResetGamepadDialog = false
                        onClickResetGamepad()
                    }) {
                        Text(
                            text = stringResource(id = R.string.text_reset),
                            color = themeColor,
                            fontSize = 14.sp
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showResetGamepadDialog = false }) {
                        Text(
                            text = stringResource(id = R.string.action_cancel),
                            color = Color(0xFF333333),
                            fontSize = 14.sp
                        )
                    }
                },
                title = {
                    Text(text = stringResource(id = R.string.text_reset_controller))
                },
                text = {
                    Text(text = stringResource(id = R.string.text_reset_controller_confirm))
                }
            )
        }
    }
}

/**
 * Generic card container. It clips to rounded corners, draws a translucent black fill, and shows a
 * title row with a theme-colored marker above the caller's content. An empty title still leaves
 * the marker and header padding visible.
 */
@Composable
fun JoyMiOtherSettingCard(
    modifier: Modifier = Modifier,
    title: String = "",
    content: @Composable () -> Unit = {}
) {
    // clip comes before background, so the translucent fill is cut to the 10 dp rounded corners.
    // If the order were swapped, square corners would be painted.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color = Color.Black.copy(alpha = 0.1f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Small vertical pill, 4 by 13 dp, in the theme color. It marks the title.
                // CircleShape on a non-square size rounds its short ends.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(color = themeColor)
                        .size(width = 4.dp, height = 13.dp)
                )

                Spacer(modifier = Modifier.width(6.dp))

                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Content gets 12 dp on every side here. JoyMiOtherContent adds another 12 dp inside,
            // so its controls end up 24 dp from the card edge.
            Box(modifier = Modifier.padding(12.dp)) {
                content()
            }
        }
    }
}

/**
 * Lays out the controller-settings card: an idle-shutdown slider and a reset-controller button.
 * The slider never works in raw shutdown times. JoyMiSleepConfig converts uiState values to slider
 * positions and back, and both directions depend on supportsNeverShutdown. Note that modifier is
 * applied to the slider, not to this outer Column.
 */
@Composable
fun JoyMiOtherContent(
    modifier: Modifier = Modifier,
    uiState: JoyMiOtherSettingState = JoyMiOtherSettingState(),
    onClickResetGamepad: () -> Unit = {},
    onShutdownTimeChanged: (Int) -> Unit = {}
) {
    // Read once here, because the bottom-text lambda runs outside a composable scope and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        JoyMiOtherSettingCard(
            title = stringResource(id = R.string.text_controller_settings)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(id = R.string.text_idle_shutdown_time),
                        color = Color.White,
                        fontSize = 13.sp
                    )

                    Spacer(modifier = Modifier.width(12.dp))

                    // The slider position comes from uiState.otherSettings.con, and the upper
                    // bound comes from maximumSliderValue. Both are recomputed on every
                    // recomposition, so the thumb follows state pushed from the caller.
                    // onValueChange rounds the float, for example 3.6 becomes 4, and then turns
                    // that integer back into a shutdown time before calling onShutdownTimeChanged.
                    // The caller therefore never sees fractional slider values. The caption comes
                    // from uiState, not from the live float.
                    CustomSlider(
                        modifier = modifier.weight(1f),
                        value = JoyMiSleepConfig.sliderValueForShutdownTime(
                            uiState.otherSettings.con,
                            uiState.supportsNeverShutdown
                        ).toFloat(),
                        valueRange = 1f..JoyMiSleepConfig.maximumSliderValue(uiState.supportsNeverShutdown).toFloat(),
                        onValueChange = { value ->
                            onShutdownTimeChanged(
                                JoyMiSleepConfig.shutdownTimeForSliderValue(
                                    value.roundToInt(),
                                    uiState.supportsNeverShutdown
                                )
                            )
                        },
                        showBottomText = true,
                        bottomTextFormat = { uiState.autoShutDownTimeText(context) }
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Passes the click straight through. In JoyMiOthersScreen this callback only
                // raises the confirmation flag.
                Button(
                    onClick = onClickResetGamepad,
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.1f)
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = stringResource(id = R.string.text_reset_controller),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

/**
 * Design-time preview with a fixed JoyMiSleepConfig and drawable. All callbacks keep their no-op
 * defaults, so the buttons and slider change nothing.
 */
@Preview(showBackground = true)
@Composable
fun JoyMiOthersScreenPreview() {
    JoyMiOthersScreen(
        uiState = JoyMiOtherSettingState(
            otherSettings = JoyMiSleepConfig(10, 30)
        ),
        imageId = R.drawable.gamepad_1002_2016_front
    )
}
