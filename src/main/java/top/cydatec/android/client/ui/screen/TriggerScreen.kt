/*
 * Builds the trigger settings screen in Compose: left and right curve editors, a live trigger
 * display and two dead-zone range sliders, with Apply and Reset buttons at the bottom. State flows
 * one way. TriggerScreen passes the TriggerSettingState down through TriggerContent to the
 * per-trigger composables. Every edit goes back up as a whole Pair through onCurveChanged or
 * onDeadZoneChanged, built by copying the current pair with one side replaced. Nothing here stores
 * the settings, so the caller must feed the updated state back in for an edit to show; the only
 * local state is whether the reset dialog and the profile menu are open.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.ClosedFloatingPointRange
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.ui.components.DraggableLineChart
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.GamepadTriggerDisplayLayer
import top.cydatec.android.client.ui.components.RangeSliderWithMovingText
import top.cydatec.android.client.ui.viewmodel.TriggerSettingState
import top.cydatec.android.client.utils.UIText

/**
 * Lays out a white full-size Box with the background image behind a Column whose upper part
 * scrolls while the bottom button row stays fixed. Apply is enabled only while
 * uiState.isTriggerChanged is true. Reset never calls onClickReset directly; it only opens the
 * confirmation dialog.
 */
@Composable
fun TriggerScreen (
    modifier: Modifier = Modifier,
    uiState: TriggerSettingState = TriggerSettingState(),
    @DrawableRes bgImageId: Int = R.drawable.gamepad_1002_2016_front,
    @DrawableRes displayImageId: Int = R.drawable.gamepad_1002_2016_top,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
    onDeadZoneChanged: (Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>) -> Unit = {},
    onCurveChanged: (Pair<CurveProfile, CurveProfile>) -> Unit = {},
) {
    // Held with remember, so it lasts across recompositions but starts as false again whenever
    // TriggerScreen re-enters the composition.
    var showDialog by remember { mutableStateOf(false) }

    // Reset asks for confirmation before it is carried out
    if (showDialog) {
        // Tapping outside or pressing the dismiss button only clears the flag. onClickReset runs
        // only from the confirm button, after the flag is cleared.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        onClickReset()
                    }
                ) { Text("") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("") }
            },
            title = { Text("") },
            text = { Text("") }
        )
    }

    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ){
        GamepadSettingBackground(
            imageId = bgImageId,
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this Column the height the buttons leave over, so tall content
            // scrolls inside it instead of pushing the buttons out of view.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                TriggerContent (
                    modifier = Modifier.padding(top = 20.dp),
                    uiState = uiState,
                    displayImageId = displayImageId,
                    onDeadZoneChanged = onDeadZoneChanged,
                    onCurveChanged = onCurveChanged,
                )
            }

            Spacer(Modifier.height(10.dp))
            // navigationBarsPadding keeps the buttons above the system navigation bar.
            GamepadSettingBottomButtons(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isTriggerChanged,
                onResetClick = { showDialog = true },
                onApplyClick = onClickApply,
            )
        }
    }

}

/**
 * Splits each paired value into left (first) and right (second) for the two curve editors and the
 * two dead-zone sliders, then rejoins each edit into a new pair. For example, with a current pair
 * of (0f..100f, 10f..80f), a left change to 5f..90f sends (5f..90f, 10f..80f).
 */
@Composable
fun TriggerContent (
    modifier: Modifier = Modifier,
    uiState: TriggerSettingState = TriggerSettingState(),
    @DrawableRes displayImageId: Int = R.drawable.gamepad_1002_2016_top,
    onDeadZoneChanged: (Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>) -> Unit = {},
    onCurveChanged: (Pair<CurveProfile, CurveProfile>) -> Unit = {},
) {
    // Read once per composition. The callbacks below capture these values, so each edit copies the
    // pair as it stood at the last recomposition.
    val triggerDeadZone = uiState.triggerDeadZone

    val triggerCurve = uiState.triggerCurve

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            TriggerSetting(
                modifier = Modifier.weight(1f),
                title = stringResource(R.string.text_left_trigger_curve),
                triggerCurve = triggerCurve.first,
                onCurveChanged = { onCurveChanged(triggerCurve.copy(first = it)) },
            )

            Spacer(Modifier.width(10.dp))

            TriggerSetting(
                modifier = Modifier.weight(1f),
                title = stringResource(R.string.text_right_trigger_curve),
                triggerCurve = triggerCurve.second,
                onCurveChanged = { onCurveChanged(triggerCurve.copy(second = it)) },
            )
        }

        Spacer(Modifier.height(30.dp))

        // Gets the whole dead-zone pair together with the live trigger value and centre point, not
        // one side.
        GamepadTriggerDisplayLayer(
            modifier = Modifier,
            deviceImageId = displayImageId,
            pointValue = uiState.triggerValue,
            centerPoint = uiState.triggerCenterPoint,
            deadZone = uiState.triggerDeadZone,
        )

        Spacer(Modifier.height(30.dp))

        Row(
            modifier = Modifier.padding(22.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ){
            DeadZoneSetting(
                modifier = Modifier.weight(1f),
                triggerDeadZone = triggerDeadZone.first,
                onDeadZoneChanged = {
                    onDeadZoneChanged(triggerDeadZone.copy(first = it))
                }
            )

            Spacer(Modifier.width(60.dp))

            DeadZoneSetting(
                modifier = Modifier.weight(1f),
                triggerDeadZone = triggerDeadZone.second,
                onDeadZoneChanged = {
                    onDeadZoneChanged(triggerDeadZone.copy(second = it))
                }
            )
        }
    }

}

/**
 * Shows one trigger's title, a profile picker and an editable 120 dp curve chart. The picker and
 * the chart report through the same onCurveChanged, so whichever is used last decides the curve
 * sent up.
 */
@Composable
fun TriggerSetting(
    modifier: Modifier = Modifier,
    title: String = "左扳机",
    triggerCurve: CurveProfile = CurveProfile(),
    onCurveChanged: (CurveProfile) -> Unit = {},
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(10.dp))

        // No uiState is passed here, so the dropdown lists the defaultCurveProfiles of
        // TriggerProfileButton's default TriggerSettingState().
        TriggerProfileButton(curveProfile = triggerCurve, onCurveChanged = onCurveChanged)

        Spacer(Modifier.height(10.dp))

        // Dragging the curve turns it into a custom profile
        DraggableLineChart(
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(5.dp)),
            initPoints = triggerCurve.points,
            onPointsChanged = {x,y -> onCurveChanged(
                CurveProfile(
                    name = UIText.StringResource(R.string.text_profile_custom),
                    points = x to y
                )
            ) },
        )


    }
}

/**
 * Puts a label above a RangeSliderWithMovingText and forwards each range the slider reports,
 * unchanged. The 0f..100f default applies only when no range is given.
 */
@Composable
fun DeadZoneSetting(
    modifier: Modifier = Modifier,
    triggerDeadZone: ClosedFloatingPointRange<Float> = 0f..100f,
    onDeadZoneChanged: (ClosedFloatingPointRange<Float>) -> Unit = {}
) {

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            modifier = Modifier.align(Alignment.CenterHorizontally) ,
            text = stringResource(R.string.text_dead_zone_value) ,
            color = Color.White,
            fontSize = 13.sp,
        )

        RangeSliderWithMovingText(
            sliderRange = triggerDeadZone,
            onValueChange = { range ->
                onDeadZoneChanged(range)
            },
        )
    }
}


/**
 * Shows the current profile's name on a translucent 120 by 40 dp button. Tapping the button opens
 * a menu of uiState.defaultCurveProfiles. Picking an entry hands that profile to onCurveChanged
 * and closes the menu.
 */
@Composable
fun TriggerProfileButton(
    modifier: Modifier = Modifier,
    uiState: TriggerSettingState = TriggerSettingState(),
    curveProfile: CurveProfile = CurveProfile(),
    onCurveChanged: (CurveProfile) -> Unit = {},
) {
    // The button only ever sets this to true. It returns to false on dismiss or after a pick.
    var expanded by remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Button(
            onClick = { expanded = true },
            modifier = Modifier.size(120.dp, 40.dp),
            shape = RoundedCornerShape(5.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(0.1f)),
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // name is a UIText and is resolved to a string with asString() during composition.
                Text(curveProfile.name.asString(), color = Color.White)
                Spacer(Modifier.width(4.dp))
                Image(
                    painter = painterResource(R.drawable.ic_profile_down_arrow),
                    contentDescription = null,
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(Color.White),
        ) {
            // When defaultCurveProfiles is empty, the menu opens with no items.
            uiState.defaultCurveProfiles.forEach {
                DropdownMenuItem(
                    text = { Text(text = it.name.asString()) },
                    onClick = {
                        onCurveChanged(it)
                        expanded = false
                    },
                    colors = MenuDefaults.itemColors(textColor = Color(0xFF333333)),
                )
            }
        }
    }
}

/**
 * Renders the screen with every parameter at its default, so no state holder or callbacks are
 * needed for the preview.
 */
@Preview
@Composable
fun TriggerSettingPreview() {
    TriggerScreen()
}
