/*
 * Builds the macro settings screen: a white full-size box with the gamepad image behind a
 * scrollable column that shows macro key tabs, the gamepad with key positions, a profile button,
 * either a record button or the recorded step list, and loop controls. GMMacroScreen keeps no
 * state of its own. It reads everything from GMMacroSettingState and passes each user action up
 * through its lambdas, so the caller must update uiState before a tap shows any change.
 * GMMacroLoopSetting draws the loop mode buttons and the interval slider, and GMMacroScreen clamps
 * the interval values both going into it and coming out of it.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.MacroGamepadDisplay
import top.cydatec.android.client.ui.components.MacroRecordHorizontalList
import top.cydatec.android.client.ui.components.TextTabWithIndicator
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.ui.viewmodel.GMMacroSettingState
import top.cydatec.android.client.ui.viewmodel.MacroKeyType

// 宏设置区域
@Composable
fun GMMacroScreen(
    modifier: Modifier = Modifier,
    uiState: GMMacroSettingState = GMMacroSettingState(),
    @DrawableRes imageId: Int,
    onChangeMacroIndex: (Int) -> Unit = {},
    onClickEdit: () -> Unit = {},
    onLoopStateChanged: (mode: Int, intervalMs: Int) -> Unit = { _, _ -> },
    onClickRecord: () -> Unit = {},
    onClickProfile: () -> Unit = {},
    onReachMaximumStep: () -> Unit = {},
) {
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first in the Box, so the Column below is laid out over the image.
        GamepadSettingBackground(imageId = imageId)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // weight(1f) gives this scrolling column only the height left after the trailing 10dp
            // spacer, so that spacer always stays below the scrolled content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(
                        rememberScrollState()
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each tab label is the string form of the pair's first element followed by a
                // localized word; the pair's second element is not used for the label.
                val macroTitles = uiState.macroKeyIndexes.map {
                    "${it.first} ${stringResource(R.string.text_marco_one_key)}"
                }
                val selectedIndex = uiState.selectedSegmentIndex
                Spacer(modifier = Modifier.height(20.dp))
                // A tap only reports its index, and the highlight moves only after the caller
                // changes selectedSegmentIndex.
                TextTabWithIndicator(
                    items = macroTitles,
                    selectedIndex = selectedIndex,
                    onTabSelected = { index, _ ->
                        onChangeMacroIndex(index)
                    },
                )

                // Gets the same selected index as the tabs, so the key shown on the gamepad
                // follows the chosen tab.
                MacroGamepadDisplay(
                    macroKeyIndexes = uiState.macroKeyIndexes, selectedMacroIndex = selectedIndex,
                    keyPositions = uiState.keyPositions, imageId = imageId
                )
                Spacer(modifier = Modifier.height(26.dp))

                // With no selected profile, the button shows the localized custom-profile text
                // instead of a name.
                MacroProfileButton(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    profileName = uiState.selectedProfile?.name ?: stringResource(R.string.text_profile_macro_custom),
                    onClick = onClickProfile
                )
                Spacer(modifier = Modifier.height(26.dp))

                // An empty step list shows the record button; once any step exists, the list with
                // its edit action replaces it, so this screen offers recording only from the empty
                // state.
                if (uiState.recordKeyLinearList.isEmpty()) {
                    RecordButton(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        onClick = onClickRecord
                    )
                } else {
                    MacroRecordHorizontalList(
                        modifier = Modifier.padding(horizontal = 17.dp),
                        macroRecordLinearList = uiState.recordKeyLinearList,
                        onClickEdit = onClickEdit,
                    )
                }
                Spacer(modifier = Modifier.height(26.dp))

                // Without macroData, the interval defaults to 5 and the mode to 1.
                val loopIntervalMs = uiState.macroData?.cycleTime ?: 5
                val loopMode = uiState.macroData?.burstMode ?: 1
                // A maxCycleTime of zero or less falls back to 20475, and coerceAtLeast(5) keeps
                // the range 5..max non-empty, because coerceIn throws when max is below min. For
                // example, a maxCycleTime of 3 gives 5, so the slider range becomes 5f..5f.
                val maxLoopInterval =
                    (uiState.maxCycleTime.takeIf { it > 0 } ?: 20475).coerceAtLeast(5)
                // Both callbacks report the mode and the interval together. Changing the mode
                // resends the current clamped interval, and moving the slider resends the current
                // mode. For example, a cycleTime of 30000 with a max of 20475 is reported as 20475
                // on a mode change.
                GMMacroLoopSetting(
                    modifier = Modifier.padding(horizontal = 22.dp),
                    selectedMode = loopMode,
                    loopIntervalMs = loopIntervalMs.coerceIn(5, maxLoopInterval),
                    maxLoopInterval = maxLoopInterval,
                    onModeChanged = {
                        onLoopStateChanged(it, loopIntervalMs.coerceIn(5, maxLoopInterval))
                    },
                    onIntervalChanged = {
                        onLoopStateChanged(loopMode, it.coerceIn(5, maxLoopInterval))
                    },
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}

@Composable
@Preview
fun GMMacroScreenPreview() {
    // Only two macro keys are set here; every other field comes from GMMacroSettingState's
    // defaults.
    GMMacroScreen(
        uiState = GMMacroSettingState(
            macroKeyIndexes = listOf(MacroKeyType.M1 to 0, MacroKeyType.M2 to 1)
        ),
        imageId = R.drawable.gamepad_1002_2016_back
    )
}

@Composable
fun GMMacroLoopSetting(
    modifier: Modifier = Modifier,
    selectedMode: Int = 1,
    loopIntervalMs: Int = 5,
    maxLoopInterval: Int = 20475,
    onModeChanged: (Int) -> Unit = {},
    onIntervalChanged: (Int) -> Unit = {},
) {
    // The buttons appear in the order 1, 0, 2, and these numbers are the values sent through
    // onModeChanged, not list positions.
    val loopModes = listOf(
        1 to stringResource(R.string.text_macro_loop_mode_off),
        0 to stringResource(R.string.text_macro_loop_mode_single),
        2 to stringResource(R.string.text_macro_loop_mode_hold),
    )
    // The value is clamped again so the slider stays inside its range even when this is called
    // directly; this needs maxLoopInterval to be at least 5.
    val clampedLoopInterval = loopIntervalMs.coerceIn(5, maxLoopInterval)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.text_macro_loop_mode_title),
            color = Color.White,
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            loopModes.forEach { (mode, label) ->
                val selected = selectedMode == mode
                // Each of the three buttons gets an equal third of the row through weight(1f).
                Button(
                    onClick = {
                        if (!selected) {
                            // Tapping the mode that is already selected does nothing, so the
                            // callback fires only on a real change.
                            onModeChanged(mode)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selected) {
                            themeColor
                        } else {
                            // An unselected button gets a translucent white fill, and its label is
                            // dimmed to 60% alpha.
                            Color.White.copy(alpha = 0.1f)
                        },
                        contentColor = Color.White,
                    ),
                    contentPadding = PaddingValues(vertical = 6.dp),
                ) {
                    Text(
                        text = label,
                        color = if (selected) Color.White else Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.text_macro_loop_interval),
                color = Color.White,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The slider is disabled while mode 1 is selected, so the interval can only be changed
            // in modes 0 and 2. onValueChange truncates the float with toInt, so 12.9 becomes 12.
            // The label shows whole milliseconds below 1000 (450f gives "450ms") and seconds with
            // two decimals from 1000 up (1500f gives "1.50s"), formatted in the default locale.
            CustomSlider(
                modifier = Modifier.width(150.dp),
                value = clampedLoopInterval.toFloat(),
                valueRange = 5f..maxLoopInterval.toFloat(),
                enabled = selectedMode != 1,
                onValueChange = {
                    onIntervalChanged(it.toInt())
                },
                showBottomText = true,
                bottomTextFormat = { value ->
                    if (value < 1000) {
                        "${value.toInt()}ms"
                    } else {
                        "${"%.2f".format(value / 1000f)}s"
                    }
                }
            )
        }
    }
}
