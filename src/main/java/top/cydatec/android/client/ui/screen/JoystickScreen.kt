/*
 * Renders the joystick settings screen: a background image under a scrollable column where the
 * user picks the left or right stick, sees its live position and dead zone, chooses or drags a
 * response curve, sets the dead-zone range and toggles X/Y inversion, with reset and apply buttons
 * pinned below. All data comes in through JoystickSettingState, whose per-stick values are Pairs
 * with first used for side 0 and second for any other side. Every user action leaves through a
 * callback and does not change that state here. JoystickScreen keeps only the reset-dialog flag
 * and hands the curve, dead-zone and switch controls to JoystickContent, which uses SwitchLabel
 * for each toggle.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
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
import kotlin.ranges.ClosedFloatingPointRange
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.ui.components.CustomSwitch
import top.cydatec.android.client.ui.components.DraggableLineChart
import top.cydatec.android.client.ui.components.GamepadJoystickDisplayLayer
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.RangeSliderWithMovingText
import top.cydatec.android.client.ui.components.TextTabWithIndicator
import top.cydatec.android.client.ui.viewmodel.JoystickSettingState
import top.cydatec.android.client.utils.UIText

/**
 * 摇杆设置页面。
 *
 * 页面主体包含摇杆选择、摇杆显示、曲线、死区、XY 反转以及底部操作按钮。
 * 这里只负责渲染和收集用户输入，并通过回调向外传递。
 */
@Composable
fun JoystickScreen(
    modifier: Modifier = Modifier,
    uiState: JoystickSettingState = JoystickSettingState(),
    imageId: Int,
    onChangeJoystickSide: (Int) -> Unit = {},
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
    onXAxisChanged: (Boolean) -> Unit = {},
    onYAxisChanged: (Boolean) -> Unit = {},
    onDeadZoneChanged: (ClosedFloatingPointRange<Float>) -> Unit = {},
    onCurveChanged: (CurveProfile) -> Unit = {},

) {
    // The reset button only sets this flag, so onClickReset runs only after the user confirms in
    // the dialog. Cancel or an outside tap clears the flag without resetting.
    var showResetDialog by remember { mutableStateOf(false) }
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        onClickReset()
                    }
                ) {
                    // The confirm button reuses the title string, so both show the same text.
                    Text(text = stringResource(top.cydatec.android.client.R.string.tv_reset_to_default))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetDialog = false }
                ) {
                    Text(text = stringResource(top.cydatec.android.client.R.string.tv_cancel))
                }
            },
            title = {
                Text(text = stringResource(top.cydatec.android.client.R.string.tv_reset_to_default))
            },
            text = {
                Text(text = stringResource(top.cydatec.android.client.R.string.tv_reset_to_default_tips))
            },
        )
    }
    // 背景图层上方叠加摇杆选择和设置内容。
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Box stacks children in order, so the background is drawn first and the settings column
        // is laid over it.
        GamepadSettingBackground(imageId = imageId)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives this column the height left after the bottom buttons, and scrolling
            // happens only inside it. That keeps the reset and apply buttons fixed at the bottom
            // however tall the settings get.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // These are side ids, not tab positions: tab i stands for side
                // joystickTabIndices[i].
                val joystickTabIndices = uiState.availableJoystickSides()
                // 标签文本根据可用的左右摇杆生成。
                val tabs = joystickTabIndices.map {
                    // Only side 0 gets the left label; any other id is labelled as the right
                    // joystick.
                    if (it == 0) {
                        stringResource(R.string.text_left_joystick)
                    } else {
                        stringResource(R.string.text_right_joystick)
                    }
                }
                val selectedIndex = uiState.validJoystickSelectIndex()
                // Converts the selected side id into a tab position. With available sides [0, 1]
                // and side 1 selected this gives 1; with [1] it gives 0. If the side is not in the
                // list, indexOf returns -1, which is raised to 0 so the first tab is highlighted.
                val selectedJoystickIndex = joystickTabIndices.indexOf(selectedIndex).coerceAtLeast(0)
                Spacer(modifier = Modifier.height(20.dp))
                // Remembered with these keys so the lambda keeps its identity across
                // recompositions until the side list or the callback changes. It maps a tab
                // position back to its side id, and a position outside the list is ignored through
                // getOrNull. The trailing Unit keeps the lambda's return type Unit instead of the
                // Unit? that let gives.
                val onTabSelected = remember(joystickTabIndices, onChangeJoystickSide) {
                    { index: Int, _: String ->
                        joystickTabIndices.getOrNull(index)?.let(onChangeJoystickSide)
                        Unit
                    }
                }
                TextTabWithIndicator(
                    items = tabs,
                    selectedIndex = selectedJoystickIndex,
                    onTabSelected = onTabSelected
                )
                Spacer(modifier = Modifier.height(30.dp))
                // The display uses the side id itself, not the tab position: side 0 reads first of
                // each pair, any other id reads second.
                GamepadJoystickDisplayLayer(
                    deviceImageId = imageId,
                    centerPoint = if (selectedIndex == 0) uiState.joystickCenterPoint.first else uiState.joystickCenterPoint.second,
                    pointValue = if (selectedIndex == 0) uiState.joystickValue.first else uiState.joystickValue.second,
                    deadZone = if (selectedIndex == 0) uiState.rockerDeadZone.first else uiState.rockerDeadZone.second,
                )
                Spacer(modifier = Modifier.height(20.dp))
                JoystickContent(
                    uiState = uiState,
                    onXAxisChanged = onXAxisChanged,
                    onYAxisChanged = onYAxisChanged,
                    onDeadZoneChanged = onDeadZoneChanged,
                    onCurveChanged = onCurveChanged
                )
                Spacer(Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The reset button only opens the confirmation dialog, while apply calls onClickApply
            // at once with no confirmation.
            GamepadSettingBottomButtons(
                Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                uiState.isJoystickChanged,
                onResetClick = { showResetDialog = true },
                onApplyClick = onClickApply
            )
        }
    }

}

/**
 * 摇杆底部配置区。
 *
 * 这里展示曲线、死区、XY 轴反转开关，并根据当前选中的摇杆侧动态取出对应状态。
 */
@Composable
fun JoystickContent(
    modifier: Modifier = Modifier,
    uiState: JoystickSettingState = JoystickSettingState(),
    onXAxisChanged: (Boolean) -> Unit = {},
    onYAxisChanged: (Boolean) -> Unit = {},
    onDeadZoneChanged: (ClosedFloatingPointRange<Float>) -> Unit = {},
    onCurveChanged: (CurveProfile) -> Unit = {},
){
    // Each of these four values picks the current side's entry: first for side 0, second
    // otherwise. For example, with side 1 selected and rockerCurve = (a, b), rockerCurve here is
    // b. The remember key rebuilds the derived state whenever a new uiState instance arrives.
    val rockerDeadZone by remember(uiState) { derivedStateOf { if (uiState.validJoystickSelectIndex() == 0) uiState.rockerDeadZone.first else uiState.rockerDeadZone.second } }
    val rockerCurve by remember(uiState) { derivedStateOf { if (uiState.validJoystickSelectIndex() == 0) uiState.rockerCurve.first else uiState.rockerCurve.second } }
    val isXAxisChanged by remember(uiState) { derivedStateOf { if (uiState.validJoystickSelectIndex() == 0) uiState.isXAxisChanged.first else uiState.isXAxisChanged.second } }
    val isYAxisChanged by remember(uiState) { derivedStateOf { if (uiState.validJoystickSelectIndex() == 0) uiState.isYAxisChanged.first else uiState.isYAxisChanged.second } }
    // 记录最近一次滑动得到的死区范围。
    var curRange by remember { mutableStateOf(rockerDeadZone) }
    // Controls the curve dropdown: the curve button opens it, and either a dismiss or choosing a
    // profile closes it.
    var isExpanded by remember { mutableStateOf(false) }
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(14.dp))
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The button label shows the current side's curve name, so it changes only
                        // after the caller feeds back a new uiState.
                        Button(
                            onClick = {
                                isExpanded = true
                            }, modifier = Modifier.size(120.dp, 40.dp),
                            shape = RoundedCornerShape(5.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White.copy(alpha = 0.1f)
                            ),
                            contentPadding = PaddingValues(horizontal = 6.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    rockerCurve.name.asString(),
                                    color = Color.White,
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Image(
                                    painter = painterResource(R.drawable.ic_profile_down_arrow),
                                    contentDescription = null,
                                )
                            }

                        }
                        // The menu sits in the same Box as the button, so Compose anchors it to
                        // that Box and it drops down from the button.
                        DropdownMenu(
                            expanded = isExpanded,
                            modifier = Modifier
                                .background(Color.White),
                            onDismissRequest = {
                                isExpanded = false
                            }
                        ) {
                            // Each preset is only reported through onCurveChanged and is not
                            // stored here.
                            uiState.defaultCurveProfiles.forEach { profile ->
                                DropdownMenuItem(
                                    text = {
                                        Text(profile.name.asString())
                                    }, onClick = {
                                        onCurveChanged(profile)
                                        isExpanded = false
                                    }, colors = MenuDefaults.itemColors(
                                        textColor = Color(0xFF333333)
                                    )
                                )
                            }
                        }
                    }
                    // The chart starts from the current curve's points. Any drag reports a new
                    // CurveProfile named as the custom profile, holding the two points as a pair,
                    // so dragging turns a preset into a custom curve.
                    DraggableLineChart(
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(5.dp)),
                        initPoints = rockerCurve.points,
                        onPointsChanged = { p1, p2 ->
                            onCurveChanged(
                                CurveProfile(
                                    UIText.StringResource(R.string.text_profile_custom),
                                    p1 to p2
                                )
                            )
                        }
                    )
                }
                Spacer(modifier = Modifier.width(40.dp))
                Column(
                    modifier = Modifier,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.text_dead_zone_value),
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    // The slider starts from the current side's dead zone. Each move is saved in
                    // curRange, and that same range is passed to onDeadZoneChanged.
                    RangeSliderWithMovingText(
                        modifier = Modifier
                            .fillMaxWidth(),
                        sliderRange = rockerDeadZone
                    ) { range ->
                        curRange = range
                        onDeadZoneChanged(curRange)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The switches show the current side's inversion flags. The callbacks
                        // carry only the new Boolean, with no side id.
                        SwitchLabel(
                            text = stringResource(R.string.text_invert_x_axis),
                            isChecked = isXAxisChanged,
                            onCheckedChanged = onXAxisChanged
                        )
                        SwitchLabel(
                            text = stringResource(R.string.text_invert_y_axis),
                            isChecked = isYAxisChanged,
                            onCheckedChanged = onYAxisChanged
                        )
                    }
                }
            }
        }

    }
}


/**
 * Puts a small white caption above a CustomSwitch. It is stateless: the checked value comes from
 * the caller, and a toggle is only reported through onCheckedChanged.
 */
@Composable
private fun SwitchLabel(
    modifier: Modifier = Modifier,
    text: String = "",
    isChecked: Boolean = false,
    onCheckedChanged: (Boolean) -> Unit = {},
){
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
        )
        CustomSwitch(
            checked = isChecked,
            onCheckedChange = onCheckedChanged
        )
    }
}

/**
 * Preview with left-stick X inversion on and right-stick X inversion off, and all other state left
 * at its defaults. It shows the left side when validJoystickSelectIndex() returns 0 for the
 * default state.
 */
@Preview
@Composable
private fun JoystickScreenPreview(){
    JoystickScreen(
        uiState = JoystickSettingState(
            isXAxisChanged = true to false,
        ),
        imageId = R.drawable.gamepad_1002_2016_front,
    )
}
