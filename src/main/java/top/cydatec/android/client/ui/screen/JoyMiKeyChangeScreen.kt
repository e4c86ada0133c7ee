/*
 * Draws a gamepad key-remapping screen: a white full-size box with the gamepad background image, a
 * scrollable middle area holding the key content, and a bottom row of buttons. Key taps are passed
 * up as key pairs through onClickGamepadKey, so the caller owns the remapping list held in
 * uiState. The apply button is enabled only while uiState.isKeyChanged is true. Reset goes through
 * a local dialog flag first, and only the dialog's confirm button calls onClickReset.
 * JoyMiKeyChangeContent hosts a ConstraintLayout whose children come from
 * JoyMiKeyChangeConstraintContent.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.GamepadSettingContentContainer
import top.cydatec.android.client.ui.viewmodel.KeySettingState

/**
 * Apart from the dialog flag this holds no state: key data comes in through uiState and every
 * action goes out through callbacks, and imageId is the only parameter without a default.
 */
@Composable
fun JoyMiKeyChangeScreen(
    modifier: Modifier = Modifier,
    uiState: KeySettingState = KeySettingState(),
    onClickGamepadKey: (Pair<GamepadKey, GamepadKey>) -> Unit = {},
    imageId: Int,
    applyButtonText: Int = R.string.action_custom_apply,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {}
) {
    // Kept with remember, so the flag survives recomposition but starts as false again if this
    // composable leaves and re-enters the composition.
    var showDialog by remember { mutableStateOf(false) }

    // Confirmation before resetting the key layout
    if (showDialog) {
        // Dismissing from outside the dialog or with back only hides it; onClickReset runs solely
        // from the confirm button, after the flag is cleared.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {
                Text(text = "重置按键布局")
            },
            text = {
                Text(text = "这将请除您的自定义设置，是否确定重置？")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        onClickReset()
                    }
                ) {
                    Text(text = "重置")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text(text = "取消")
                }
            }
        )
    }

    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        GamepadSettingBackground(
            imageId = imageId
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1F) gives this column all the height left after the 10dp gap and the bottom
            // buttons; wrapContentHeight centers shorter content in that space, and verticalScroll
            // lets taller content scroll instead of pushing the buttons off screen.
            Column(
                modifier = Modifier
                    .weight(1F)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(modifier = Modifier.weight(1F))

                // The same imageId drives both the background and the content, so the key layout
                // is matched to the gamepad picture shown behind it.
                JoyMiKeyChangeContent(
                    modifier = Modifier.fillMaxWidth(),
                    uiState = uiState,
                    imageId = imageId,
                    onClickGamepadKey = onClickGamepadKey
                )

                Spacer(modifier = Modifier.weight(1F))
            }

            Spacer(modifier = Modifier.height(10.dp))

            // The reset button only raises the confirmation dialog, while apply goes straight to
            // onClickApply; navigationBarsPadding keeps the row above the system navigation bar.
            GamepadSettingBottomButtons(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isKeyChanged,
                applyButtonText = applyButtonText,
                onResetClick = {
                    showDialog = true
                },
                onApplyClick = onClickApply
            )
        }
    }
}

@Composable
fun JoyMiKeyChangeContent(
    modifier: Modifier = Modifier,
    uiState: KeySettingState = KeySettingState(),
    imageId: Int,
    onClickGamepadKey: (Pair<GamepadKey, GamepadKey>) -> Unit = {}
) {
    // The container is sized by the caller's modifier, and the ConstraintLayout inside fills it.
    GamepadSettingContentContainer(
        modifier = modifier
    ) {
        ConstraintLayout(modifier = Modifier.fillMaxSize()) {
            // The builder receives the ConstraintLayoutScope as this so its children can create
            // and link constraint references; taps pass unchanged to onClickGamepadKey.
            JoyMiKeyChangeConstraintContent(this, imageId, uiState, onClickGamepadKey).Content()
        }
    }
}

@Preview
@Composable
fun JoyMiKeyChangeScreenPreview() {
    // The preview maps each of twelve keys to itself, and isKeyChanged keeps the KeySettingState
    // default, so the apply button's enabled state follows that default.
    JoyMiKeyChangeScreen(
        uiState = KeySettingState(
            keyChangeList =
                listOf(
                    GamepadKey.A to GamepadKey.A,
                    GamepadKey.B to GamepadKey.B,
                    GamepadKey.X to GamepadKey.X,
                    GamepadKey.Y to GamepadKey.Y,
                    GamepadKey.Up to GamepadKey.Up,
                    GamepadKey.Down to GamepadKey.Down,
                    GamepadKey.Left to GamepadKey.Left,
                    GamepadKey.Right to GamepadKey.Right,
                    GamepadKey.L1 to GamepadKey.L1,
                    GamepadKey.L2 to GamepadKey.L2,
                    GamepadKey.R1 to GamepadKey.R1,
                    GamepadKey.R2 to GamepadKey.R2
                )
        ),
        imageId = R.drawable.gamepad_1000_2000_front
    )
}
