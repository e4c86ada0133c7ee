/*
 * Shows a gamepad settings screen for vibration strength, a vibration test and a controller reset.
 * Values flow one way: the slider position comes from uiState.motorLevel, and each drag only sends
 * a new Int to onMotorIntensityChanged, so the slider moves only once the caller updates the
 * state. GMOthersScreen wraps the stateless GMOtherContent and places a confirmation dialog in
 * front of the reset action. The only local state is the dialog flag, so the caller receives the
 * reset callback only after the user confirms.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.viewmodel.GMOtherSettingState

/**
 * Draws a full-screen white box with the gamepad image behind a scrollable settings column. The
 * caller must supply imageId; the callbacks default to no-ops.
 */
@Composable
fun GMOthersScreen(
    modifier: Modifier = Modifier,
    uiState: GMOtherSettingState = GMOtherSettingState(),
    @DrawableRes imageId: Int,
    onClickResetGamepad: () -> Unit = {},
    onMotorIntensityChanged: (Int) -> Unit = {},
    onClickMotorTest: () -> Unit = {},
) {
    // This flag is private to this composable, so the caller never learns that the dialog opened
    // or was cancelled. Because it uses remember, it survives recomposition.
    var showDialog by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .background(color = Color.White)
            .fillMaxSize()
    ) {
        // It is drawn first inside the Box, so the Column that follows is painted on top of the
        // image.
        GamepadSettingBackground(imageId = imageId)
        // Insets and bottom padding are applied before verticalScroll, so they shrink the visible
        // viewport rather than scrolling with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 20.dp)
                .verticalScroll(state = rememberScrollState())
        ) {
            // Resetting the gamepad asks for confirmation first
            GMOtherContent(
                uiState = uiState,
                onClickResetGamepad = { showDialog = true },
                onMotorIntensityChanged = onMotorIntensityChanged,
                onClickMotorTest = onClickMotorTest
            )
            Spacer(modifier = Modifier.weight(1f))
            // Adds a fixed 10dp gap at the end of the scrollable content.
            Spacer(modifier = Modifier.height(10.dp))
        }
    }

    // The dialog sits outside the Box, but AlertDialog opens in its own window, so it appears over
    // the whole screen.
    if (showDialog) {
        // Back, an outside tap and Cancel all just clear the flag. Only the confirm button calls
        // onClickResetGamepad, and it clears the flag first.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        onClickResetGamepad()
                    }
                ) {
                    Text(stringResource(R.string.text_button_reset))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDialog = false }
                ) {
                    Text(stringResource(R.string.text_button_cancel))
                }
            },
            title = { Text(stringResource(R.string.title_dialog_extra)) },
            text = { Text(stringResource(R.string.message_reset_gamepad)) }
        )
    }
}

/**
 * Holds no state and passes every click straight to its callbacks. It does not ask for
 * confirmation itself, so any caller that needs a guard must supply one, as GMOthersScreen does.
 */
@Composable
fun GMOtherContent(
    modifier: Modifier = Modifier,
    uiState: GMOtherSettingState = GMOtherSettingState(),
    onClickResetGamepad: () -> Unit = {},
    onMotorIntensityChanged: (Int) -> Unit = {},
    onClickMotorTest: () -> Unit = {},
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each OtherSettingCard takes a title string and a content block for its settings.
        OtherSettingCard(title = stringResource(R.string.text_vibration_settings)) {
            Column(modifier = Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.text_vibration_intensity),
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // The range is 0 to 100. For example, motorLevel 70 shows as 70.0 and "70%".
                    // Dragging to 42.7 calls onMotorIntensityChanged(42), because toInt truncates,
                    // and the label reads "42%".
                    CustomSlider(
                        value = uiState.motorLevel.toFloat(),
                        valueRange = 0f..100f,
                        onValueChange = { onMotorIntensityChanged(it.toInt()) },
                        showBottomText = true,
                        bottomTextFormat = { "${it.toInt()}%" },
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The test runs whatever onClickMotorTest does. The button does not pass the
                // current motorLevel along.
                Button(
                    onClick = onClickMotorTest,
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.1f)
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                ) {
                    Text(text = stringResource(R.string.text_test_vibration), color = Color.White, fontSize = 13.sp)
                }
            }
        }
        OtherSettingCard(title = stringResource(R.string.text_controller_settings)) {
            Column(modifier = Modifier.padding(12.dp)) {
                Spacer(modifier = Modifier.height(12.dp))
                // Inside GMOthersScreen this callback only opens the confirmation dialog.
                Button(
                    onClick = onClickResetGamepad,
                    shape = RoundedCornerShape(5.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White.copy(alpha = 0.1f)
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                ) {
                    Text(text = stringResource(R.string.text_reset_controller), color = Color.White, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * The preview sets motorLevel to 70 so the slider renders at 70%. The dialog starts hidden and
 * stays hidden.
 */
@Composable
@Preview
fun GMOthersScreenPreview() {
    GMOthersScreen(
        uiState = GMOtherSettingState(motorLevel = 70),
        imageId = R.drawable.gamepad_1002_2016_front
    )
}
