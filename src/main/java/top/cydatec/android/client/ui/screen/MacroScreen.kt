/*
 * Builds the macro editor screen: tabs pick the macro key, then come an optional gamepad preview,
 * a profile button, either a record button or the recorded steps, loop settings and a bottom bar
 * with reset and apply. Everything shown is read from MacroSettingState and every user action is
 * handed to a callback, so the caller must update uiState for a change to appear. The only state
 * kept here is the reset-dialog flag, and reset always passes through that confirmation dialog
 * before onClickReset runs. MacroLoopSetting gets its loop flag and interval from an explicit
 * override or from macroData.cycleTime, and clamps them to the slider range.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.CustomSwitch
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.MacroGamepadDisplay
import top.cydatec.android.client.ui.components.MacroRecordHorizontalList
import top.cydatec.android.client.ui.components.TextTabWithIndicator
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.MacroKeyType
import top.cydatec.android.client.ui.viewmodel.MacroSettingState

/**
 * Apart from the dialog flag, this composable holds no state: the tab index, loop values and
 * recorded steps all come from uiState or the loop parameters.
 */
@Composable
fun MacroScreen(
    modifier: Modifier = Modifier,
    uiState: MacroSettingState = MacroSettingState(),
    @DrawableRes imageId: Int?,
    showProfileSelector: Boolean = true,
    loopEnabled: Boolean? = null,
    loopRange: ClosedFloatingPointRange<Float> = 5f..20_475f,
    onChangeMacroIndex: (macroIndex: Int) -> Unit = {},
    onClickEdit: () -> Unit = {},
    onLoopStateChanged: (enabled: Boolean, interval: Int) -> Unit = { _, _ -> },
    onClickRecord: () -> Unit = {},
    onClickProfile: () -> Unit = {},
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
    onReachMaximumStep: () -> Unit = {},
) {
    // Reassigned on every recomposition, so the state object always holds the newest
    // onReachMaximumStep lambda passed to this screen.
    uiState.onMacroStepTooLong = onReachMaximumStep

    // remember keeps the flag across recompositions only; it is not saved across configuration
    // changes, so an open dialog closes then.
    var showResetDialog by remember {
        mutableStateOf(false)
    }
    // Dismissing or cancelling only clears the flag; confirm clears it first and then fires
    // onClickReset, so reset runs exactly once per confirmation.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = {
                showResetDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        onClickReset() // 此处触发reset事件
                    }
                ) {
                    Text(stringResource(R.string.text_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetDialog = false }
                ) {
                    Text(stringResource(R.string.text_cancel))
                }
            },
            title = { Text(stringResource(R.string.text_marco_reset)) },
            text = { Text(stringResource(R.string.text_marco_reset_alert)) },
        )
    }

    // The Box draws the white fill, puts the gamepad background over it and stacks the content
    // column on top, all from the top-start corner.
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 手柄背景
        GamepadSettingBackground(imageId = imageId)

        // The inner scrolling column takes all height left over by weight(1F), which keeps the
        // bottom button bar pinned below it at any content length.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 滚动区域
            Column(
                modifier = Modifier
                    .weight(1F)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // 顶部选项栏 选择录制哪个按键
                val editingTabs = uiState.macroKeyIndexes.map {
                    "${it.first} ${stringResource(R.string.text_marco_one_key)}"
                }
                // The same selectedSegmentIndex drives the tab highlight and the gamepad display,
                // so the two stay in step; a tab tap only reports the index, and the highlight
                // moves once the caller updates uiState.
                val selectedTabIndex = uiState.selectedSegmentIndex
                Spacer(Modifier.height(20.dp))
                // Each tab label is the first element of a macroKeyIndexes pair followed by a
                // localized word, so two pairs give two tabs in list order.
                TextTabWithIndicator(
                    items = editingTabs,
                    selectedIndex = selectedTabIndex,
                    onTabSelected = { index, _ ->
                        onChangeMacroIndex(index)
                    },
                )

                // 手柄组件
                if (imageId != null) {
                    // Drawn only when an image id exists, since the display needs a non-null
                    // drawable; without one a slightly shorter spacer keeps the layout gap.
                    MacroGamepadDisplay(
                        macroKeyIndexes = uiState.macroKeyIndexes,
                        selectedMacroIndex = uiState.selectedSegmentIndex,
                        keyPositions = uiState.keyPositions,
                        imageId = imageId,
                    )
                    Spacer(Modifier.height(26.dp))
                } else {
                    // 占位
                    Spacer(Modifier.height(24.dp))
                }

                // 选择gamepad profile
                if (showProfileSelector) {
                    // Falls back to the localized custom-profile text when no profile is selected.
                    MacroProfileButton(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        profileName = uiState.selectedProfile?.name
                            ?: stringResource(R.string.text_profile_macro_custom),
                        onClick = onClickProfile
                    )
                }

                Spacer(Modifier.height(26.dp))

                // 录制步骤符号表
                if (uiState.recordKeyLinearList.isEmpty()) {
                    // Record按钮
                    RecordButton(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        onClick = onClickRecord,
                    )
                } else {
                    // 已有录制步骤时 显示录制的步骤
                    MacroRecordHorizontalList(
                        modifier = Modifier
                            .padding(horizontal = 17.dp),
                        macroRecordLinearList = uiState.recordKeyLinearList,
                        onClickEdit = onClickEdit,
                    )
                }

                // The loop block always shows, whether or not steps have been recorded.
                Spacer(Modifier.height(26.dp))
                // 循环设置
                MacroLoopSetting(
                    modifier = Modifier.padding(horizontal = 22.dp),
                    isLoopEnabled = loopEnabled ?: ((uiState.macroData?.cycleTime ?: 0) > 0),
                    loopIntervalMs =
                        if (loopEnabled == null) {
                            // With no override, the switch is on only when cycleTime is above 0,
                            // and the interval is that cycleTime or else 5; e.g. cycleTime 0 gives
                            // switch off and slider at 5.
                            uiState.macroData?.cycleTime?.takeIf { it > 0 } ?: 5
                        } else {
                            // With an override, cycleTime is used as is and 10 applies only when
                            // macroData or cycleTime is null; a stored 0 passes through and is
                            // clamped to the range start, 5 with the default range.
                            uiState.macroData?.cycleTime ?: 10
                        },
                    onLoopStateChanged = onLoopStateChanged,
                    intervalRange = loopRange,
                )

                Spacer(Modifier.weight(1F))

            }

            // Keeps at least a 10 dp gap between the scroll area and the bottom bar.
            Spacer(Modifier.heightIn(min = 10.dp))
            // 底部按钮栏
            GamepadSettingBottomButtons(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isMacroChanged,
                onResetClick = {
                    showResetDialog = true
                },
                onApplyClick = onClickApply
            )
        }
    }
}

/**
 * Shown only while no steps are recorded, in a fixed 220×40 dp size and the theme color.
 */
@Composable
fun RecordButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .size(220.dp, 40.dp),
        shape = RoundedCornerShape(5.dp),
        colors = ButtonDefaults.buttonColors(containerColor = themeColor),
        content = {
            Text(
                stringResource(R.string.text_marco_record_1),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    )
}

/**
 * Same 220×40 dp size as RecordButton, with a translucent white fill so the background shows
 * through.
 */
@Composable
fun MacroProfileButton(
    modifier: Modifier = Modifier,
    profileName: String = "自定义配置",
    onClick: () -> Unit = {},
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .size(220.dp, 40.dp),
        shape = RoundedCornerShape(5.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.1F)),
        contentPadding = PaddingValues(
            horizontal = 14.dp,
        ),
    ) {
        // Button content is a RowScope, which is what lets the name Text below use weight.
        Text(
            text = stringResource(R.string.text_macro_conf) + " : ",
            color = Color.White.copy(alpha = 0.5F),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        // weight(1F) makes the name take the leftover width, so the arrow stays at the right edge
        // and a long name is cut to one line with an ellipsis.
        Text(
            modifier = Modifier.weight(1F),
            text = profileName,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Image(
            painter = painterResource(R.drawable.ic_profile_down_arrow),
            contentDescription = null
        )
    }
}

// 循环宏功能
@Composable
fun MacroLoopSetting(
    modifier: Modifier = Modifier,
    isLoopEnabled: Boolean = false,
    loopIntervalMs: Int = 5,
    intervalRange: ClosedFloatingPointRange<Float> = 5f..20_475f,
    onLoopStateChanged: (enabled: Boolean, interval: Int) -> Unit = { _, _ -> },
) {

    // Clamps the incoming interval into the slider range after truncating the bounds to Int; with
    // 5..20475, 30000 becomes 20475 and 0 becomes 5.
    val adjustedIntervalMs = loopIntervalMs.coerceIn(
        intervalRange.start.toInt(),
        intervalRange.endInclusive.toInt()
    )
    // 布局
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 文本
        Text(
            text = stringResource(R.string.text_macro_loop_enabled),
            color = Color.White,
            fontSize = 13.sp
        )

        // The switch forwards the new checked state with the clamped interval, so turning the loop
        // on reports an in-range value even when the stored one was not.
        Spacer(Modifier.width(8.dp))

        // 开关
        CustomSwitch(
            checked = isLoopEnabled,
            onCheckedChange = {
                onLoopStateChanged(it, adjustedIntervalMs)
            }
        )

        // The flexible spacer pushes the interval group to the row's right end.
        Spacer(Modifier.weight(1F))

        // 只有打开开关后 才可以使用滑动条
        Row(
            modifier = Modifier
                .height(60.dp)
                .alpha(if (isLoopEnabled) 1F else 0.5F),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 文本
            Text(
                text = stringResource(R.string.text_macro_loop_interval),
                color = Color.White,
                fontSize = 13.sp
            )

            Spacer(Modifier.width(8.dp))

            // The slider keeps no value of its own; each move truncates the float to Int and
            // reports it with the current switch state, and the caller must feed it back in.
            CustomSlider(
                modifier = Modifier.width(150.dp),
                value = adjustedIntervalMs.toFloat(),
                valueRange = intervalRange,
                enabled = isLoopEnabled,
                onValueChange = {
                    onLoopStateChanged(isLoopEnabled, it.toInt())
                },
                showBottomText = true,
                // 1秒以下显示毫秒 否则显示秒
                bottomTextFormat = {
                    if (it < 1000F) "${it.toInt()}ms" else "%.2fs".format(it / 1000F)
                }
            )
        }
    }
}


/**
 * Preview with two macro keys, M1 and M2, paired with indexes 0 and 1; the other state fields keep
 * their defaults.
 */
@Preview
@Composable
fun MacroScreenPreview() {
    val listButtonName = listOf(
        Pair(MacroKeyType.M1, 0),
        Pair(MacroKeyType.M2, 1)
    )
    // An image id is passed so the gamepad display branch is drawn in the preview.
    MacroScreen(
        uiState = MacroSettingState(
            macroKeyIndexes = listButtonName
        ),
        imageId = R.drawable.gamepad_1002_2016_back,
    )
}
