/*
 * Compose screen for editing gamepad joystick settings: it layers a device background image under
 * a scrollable column with a left/right tab, a live display of the selected stick, and the
 * settings controls. It holds no state of its own; everything shown comes from
 * JoystickSettingState, and every user change goes out through the callbacks. Index 0 of
 * joystickSelectIndex picks the first element of each paired state value, and any other index
 * picks the second.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.ui.components.GamepadJoystickDisplayLayer
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.TextTabWithIndicator
import top.cydatec.android.client.ui.viewmodel.JoystickSettingState

/**
 * 摇杆设置屏幕
 */
@Composable
fun GMJoystickScreen(
    modifier: Modifier = Modifier,
    state: JoystickSettingState = JoystickSettingState(),
    @DrawableRes imageId: Int,
    onChangeJoystickSide: (Int) -> Unit = {},
    onXAxisChanged: (Boolean) -> Unit = {},
    onYAxisChanged: (Boolean) -> Unit = {},
    onDeadZoneChanged: (ClosedFloatingPointRange<Float>) -> Unit = {},
    onCurveChanged: (CurveProfile) -> Unit = {},
) {
    // The white, full-size Box draws the background layer first and the content column over it.
    Box(modifier = modifier
        .fillMaxSize()
        .background(Color.White)
    ) {
        GamepadSettingBackground(imageId = imageId)

        // navigationBarsPadding keeps the bottom content from sitting under the system navigation
        // bar.
        Column(Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(bottom = 20.dp)) {
            // weight(1f) gives the scrollable area all the height left after the 10dp spacer at
            // the bottom, which stays outside the scroll.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // The label order must match the pair order used below: tab 0 is the left stick
                // and reads the .first values.
                val tabList = listOf(
                    stringResource(R.string.text_left_joystick),
                    stringResource(R.string.text_right_joystick),
                )
                Spacer(Modifier.height(20.dp))

                // The highlighted tab comes from state, so a tap changes nothing here until the
                // caller updates joystickSelectIndex; the tab's second callback argument is
                // ignored.
                TextTabWithIndicator(
                    items = tabList,
                    selectedIndex = state.joystickSelectIndex,
                    onTabSelected = { index, _ ->
                        onChangeJoystickSide(index)
                    }
                )
                Spacer(Modifier.height(30.dp))

                // Any index other than 0 reads .second, so index 1, or an out-of-range 2, shows
                // the right stick.
                val centerPoint =
                    if (state.joystickSelectIndex == 0)
                        state.joystickCenterPoint.first
                    else
                        state.joystickCenterPoint.second
                val rockerValue =
                    if (state.joystickSelectIndex == 0)
                        state.joystickValue.first
                    else
                        state.joystickValue.second
                val rockerDeadZone =
                    if (state.joystickSelectIndex == 0)
                        state.rockerDeadZone.first
                    else
                        state.rockerDeadZone.second
                GamepadJoystickDisplayLayer(
                    deviceImageId = imageId,
                    centerPoint = centerPoint,
                    pointValue = rockerValue,
                    deadZone = rockerDeadZone
                )
                Spacer(Modifier.height(20.dp))
                // The full state and callbacks are passed on unchanged, so the controls are not
                // limited to the selected side here.
                JoystickContent(
                    uiState = state,
                    onXAxisChanged = onXAxisChanged,
                    onYAxisChanged = onYAxisChanged,
                    onDeadZoneChanged = onDeadZoneChanged,
                    onCurveChanged = onCurveChanged,
                )
                Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * The preview uses default state except isXAxisChanged = true to false, with no-op callbacks.
 */
@Preview
@Composable
private fun GMJoystickScreenPreview() {
    GMJoystickScreen(
        state = JoystickSettingState(
            isXAxisChanged = true to false,
        ),
        imageId = R.drawable.gamepad_1002_2016_front
    )
}
