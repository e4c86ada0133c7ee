/*
 * Builds the "other settings" page of a gamepad settings screen: vibration intensity, sensor
 * calibration, idle shutdown time and a device reset. OthersScreen holds the only state, three
 * remembered dialog flags, and passes OtherContent callbacks that either forward to the caller or
 * raise one of those flags. OtherContent draws each section through OtherSettingCard and reports
 * slider and segment changes straight to the caller. Reset, calibration and device reset reach the
 * caller only through a confirmation dialog, while Apply calls onClickApply directly and is
 * enabled only when uiState reports changes.
 */
package top.cydatec.android.client.ui.screen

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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import top.cydatec.android.client.R
import top.cydatec.android.client.data.JoyMiSleepConfig
import top.cydatec.android.client.data.model.MotorData
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.GamepadSettingSegmented
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.OtherSettingState

/**
 * 其他设置屏幕：震动强度、传感器校准、空闲关机时间调节
 *
 * @param uiState UI状态
 * @param onMotorIntensityChanged 震动强度改变回调
 * @param onShutdownTimeChanged 关机时间改变回调
 */
@Composable
fun OthersScreen(
    calibrationOnConfirm: Boolean = false,
    modifier: Modifier = Modifier,
    uiState: OtherSettingState = OtherSettingState(),
    imageId: Int,
    showSensorCalibration: Boolean = true,
    showMotorSettings: Boolean = true,
    mtdMotorLevels: Boolean = false,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
    onClickResetAxis: () -> Unit = {},
    onClickCompleteAxis: () -> Unit = {},
    onClickResetGamepad: () -> Unit = {},
    onMotorIntensityChanged: (Int) -> Unit = {},
    onShutdownTimeChanged: (Int) -> Unit = {}
) {
    // These flags use remember, so they survive recomposition but not a configuration change,
    // where any open dialog closes. Each flag is set by a button and cleared by every exit path of
    // its dialog.
    var bShowConfirmGamepad by remember { mutableStateOf(false) }
    var bShowConfirmReset by remember { mutableStateOf(false) }
    var bShowConfirmCalibration by remember { mutableStateOf(false) }
    Box(modifier = modifier
        .background(Color.White)
        .fillMaxSize()) {
        GamepadSettingBackground(imageId = imageId)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller's onClickResetAxis runs before the dialog opens, so calibration starts on
            // the first tap, and the dialog only decides whether onClickCompleteAxis is called
            // afterwards.
            OtherContent(
                uiState = uiState,
                showSensorCalibration = showSensorCalibration,
                showMotorSettings = showMotorSettings,
                mtdMotorLevels = mtdMotorLevels,
                onClickResetAxis = {
                    onClickResetAxis()
                    bShowConfirmCalibration = true
                },
                onClickResetGamepad = { bShowConfirmGamepad = true },
                onMotorIntensityChanged = onMotorIntensityChanged,
                onShutdownTimeChanged = onShutdownTimeChanged
            )
            Spacer(modifier = Modifier.weight(1f))
            // Reset opens a confirmation dialog, while Apply goes straight to the caller and is
            // disabled until uiState.isOtherSettingChanged is true.
            GamepadSettingBottomButtons(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isOtherSettingChanged,
                onResetClick = { bShowConfirmReset = true },
                onApplyClick = onClickApply
            )
        }
    }
    // The calibration dialog has two forms. When calibrationOnConfirm is true it shows a single
    // confirmation sentence; otherwise it shows an instruction sentence with the reset-axis key
    // drawn inline.
    if (bShowConfirmCalibration) {
        AlertDialog(
            onDismissRequest = { bShowConfirmCalibration = false },
            title = { NoticeTitle() },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The string resource is chosen at composition time from calibrationOnConfirm,
                    // so the same dialog slot shows different text in each mode.
                    Text(
                        text = stringResource(
                            if (calibrationOnConfirm) {
                                R.string.text_mtd_calibration_confirm
                            } else {
                                R.string.text_lay_controller
                            }
                        )
                    )
                    if (!calibrationOnConfirm) {
                        Spacer(Modifier.width(4.dp))
                        // The key glyph comes from uiState.resetAxisKey, so the instruction names
                        // whichever key the current state holds.
                        GamepadKeyContent(key = uiState.resetAxisKey)
                        Spacer(Modifier.width(4.dp))
                        Text(text = stringResource(id = R.string.text_button))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        bShowConfirmCalibration = false
                        onClickCompleteAxis()
                    }
                ) {
                    // In both modes this button, the confirmButton slot, is the one that calls
                    // onClickCompleteAxis. Its label is the confirm string when
                    // calibrationOnConfirm is true and the cancel string when it is false.
                    Text(
                        text = stringResource(
                            if (calibrationOnConfirm) {
                                R.string.text_confirm
                            } else {
                                R.string.text_cancel
                            }
                        )
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { bShowConfirmCalibration = false }) {
                    // This button and a tap outside the dialog only close it, so
                    // onClickCompleteAxis is not called. Its label is the opposite string of the
                    // button above in each mode.
                    Text(
                        text = stringResource(
                            if (calibrationOnConfirm) {
                                R.string.text_cancel
                            } else {
                                R.string.text_confirm
                            }
                        )
                    )
                }
            }
        )
    }

    // Only the confirm button calls onClickReset. Cancel and an outside tap both just clear the
    // flag, so the settings stay as they are.
    if (bShowConfirmReset) {
        AlertDialog(
            onDismissRequest = {
                bShowConfirmReset = false
            },
            title = { CustomResetNoticeTitle() },
            text = { CustomResetNoticeText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        bShowConfirmReset = false
                        onClickReset()
                    }
                ) { CustomResetResetButtonText() }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        bShowConfirmReset = false
                    }
                ) { CustomResetCancelButtonText() }
            }
        )
    }

    // The device reset dialog follows the same pattern: onClickResetGamepad runs only after the
    // flag is cleared by the confirm button, and every other exit leaves the device untouched.
    if (bShowConfirmGamepad) {
        AlertDialog(
            onDismissRequest = {
                bShowConfirmGamepad = false
            },
            title = { DeviceResetNoticeTitle() },
            text = { DeviceResetNoticeText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        bShowConfirmGamepad = false
                        onClickResetGamepad()
                    }
                ) { DeviceResetConfirmButtonText() }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        bShowConfirmGamepad = false
                    }
                ) { DeviceResetCancelButtonText() }
            }
        )
    }

}

/**
 * Stateless layout for the settings cards. It holds no state of its own and turns taps and slider
 * moves into the given callbacks, so OthersScreen decides what each action does.
 */
@Composable
fun OtherContent(
    modifier: Modifier = Modifier,
    uiState: OtherSettingState = OtherSettingState(),
    showSensorCalibration: Boolean = true,
    showMotorSettings: Boolean = true,
    mtdMotorLevels: Boolean = false,
    onClickResetAxis: () -> Unit = {},
    onClickResetGamepad: () -> Unit = {},
    onMotorIntensityChanged: (Int) -> Unit = {},
    onShutdownTimeChanged: (Int) -> Unit = {}
) {
    // The context is read here because autoShutDownTimeText needs it to build the shutdown label.
    val context = LocalContext.current
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    )
    {
        // The vibration card needs both showMotorSettings and a non-null uiState.motorData. If
        // motorData is null, the whole card is left out rather than shown with a default.
        if (showMotorSettings) {
            uiState.motorData?.let { motorData ->
                OtherSettingCard(title = stringResource(R.string.text_vibration_settings)) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(id = R.string.text_vibration_intensity),
                            color = Color.White,
                            fontSize = 13.sp
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        if (mtdMotorLevels) {
                            // Four segments stand for raw intensities 0, 85, 170 and 255, and the
                            // callback sends index * 85. For example, choosing the third option
                            // sends 170.
                            val options = listOf(
                                stringResource(R.string.text_mtd_off),
                                stringResource(R.string.text_mtd_low),
                                stringResource(R.string.text_mtd_medium),
                                stringResource(R.string.text_mtd_high)
                            )
                            GamepadSettingSegmented(
                                options = options,
                                selectedIndex = ((motorData.motor1 ?: 0) / 85).coerceIn(0, 3),
                                modifier = Modifier.weight(1f)
                            ) { index ->
                                onMotorIntensityChanged(index * 85)
                            }
                        } else {
                            // The continuous slider covers the raw 0..255 range and sends the
                            // value truncated by toInt. The label rescales it to a percentage, so
                            // 128 shows as 128/255*100 = 50.19, displayed as 50%.
                            CustomSlider(
                                value = motorData.motor1?.toFloat() ?: 0f,
                                valueRange = 0f..255f,
                                onValueChange = { it -> onMotorIntensityChanged(it.toInt()) },
                                showBottomText = true,
                                bottomTextFormat = { text ->
                                    "${(text / 255.0f * 100.0f).toInt()}%"
                                }
                            )
                        }
                    }
                }
            }
        }
        // When showSensorCalibration is false, this card is not composed. Its button calls
        // OthersScreen's wrapper, which both starts calibration and opens the calibration dialog.
        if (showSensorCalibration) {
            OtherSettingCard(title = stringResource(R.string.text_sensor_calibration)) {
                Button(
                    onClick = onClickResetAxis,
                    modifier = Modifier.padding(12.dp),
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.1f),
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                ) {
                    ResetControllerButtonText()
                }
            }
        }
        // The controller settings card has no visibility flag, so the shutdown slider and the
        // device reset button are always shown.
        OtherSettingCard(title = stringResource(R.string.text_controller_settings)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(id = R.string.text_idle_shutdown_time),
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // The caller's modifier is chained with weight(1f) here, on the slider inside
                    // the row, so the slider takes the row width left after the label.
                    CustomSlider(
                        modifier = modifier.weight(1f),
                        value = uiState.autoShutDownTimeValue().toFloat(),
                        valueRange = if (uiState.supportsNeverShutdown) {
                            1f..JoyMiSleepConfig.maximumSliderValue(true).toFloat()
                        } else {
                            1f..31f
                        },
                        onValueChange = { value ->
                            onShutdownTimeChanged(
                                if (uiState.supportsNeverShutdown) {
                                    JoyMiSleepConfig.shutdownTimeForSliderValue(value.toInt(), true)
                                } else {
                                    value.toInt()
                                }
                            )
                        },
                        showBottomText = true,
                        bottomTextFormat = { uiState.autoShutDownTimeText(context) }
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = onClickResetGamepad,
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.1f),
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                ) {
                    InitializeControllerButtonText()
                }
            }
        }

    }
}

/**
 * A rounded card with a translucent dark background. It has a title row marked by a small accent
 * bar, and the content slot sits below it. The modifier argument applies only to the outer box,
 * and the inner column fills that box's width.
 */
@Composable
fun OtherSettingCard(
    modifier: Modifier = Modifier,
    title: String = "",
    content: @Composable () -> Unit = {},
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(alpha = 0.1f)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clipping the 4x13 dp box to CircleShape rounds its short ends, giving a
                // pill-shaped bar in the theme color.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(themeColor)
                        .size(4.dp, 13.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Content is padded 12 dp here. OtherContent also pads its rows and columns by 12 dp,
            // so its controls sit 24 dp in from the card edge.
            Box(
                modifier = Modifier.padding(12.dp)
            ) {
                content()
            }
        }
    }
}

/**
 * OthersScreen预览
 * 预览震动强度、空闲关机时间调节
 */
@Composable
@Preview(showBackground = true)
fun OthersScreenPreview() {
    // The preview passes a non-null MotorData, so the vibration card appears. mtdMotorLevels keeps
    // its default of false, so it shows the slider, and every callback stays a no-op.
    OthersScreen(
        uiState = OtherSettingState(
            motorData = MotorData(128, 128, 0, 0, 5)
        ),
        imageId = R.drawable.gamepad_1002_2016_front
    )
}
