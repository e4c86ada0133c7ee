/*
 * Renders the gamepad key-remapping screen: a gamepad background image, a scrollable area holding
 * the remap content, and Apply and Reset buttons at the bottom. KeyChangeScreen holds only the
 * reset-dialog visibility; the key list and the changed flag come from the caller's
 * KeySettingState. KeyChangeContent hands a ConstraintLayout scope to
 * KeyChangeContentConstraintLayout and turns a tapped key into its matching pair from
 * keyChangeList before reporting it upward. A preview builds a sample state.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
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
 * Reset never fires directly: the button only raises showDialog, and onClickReset runs only after
 * the user confirms in the dialog.
 */
@Composable
fun KeyChangeScreen(
    modifier: Modifier = Modifier,
    uiState: KeySettingState = KeySettingState(),
    onClickGamepadKey: (Pair<GamepadKey, GamepadKey>) -> Unit = {},
    imageId: Int,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
) {
    // Kept with remember, so it survives recomposition; it is not rememberSaveable, so an open
    // dialog is not restored after the activity is recreated.
    var showDialog by remember { mutableStateOf(false) }
    // 主页面
    Box(
        modifier = modifier.background(Color.White).fillMaxSize()
    ) {
        GamepadSettingBackground(imageId = imageId)
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Takes the height left over after the spacer and the buttons, and scrolls when the
            // content is taller than that space.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
            ) {
                Spacer(modifier = Modifier.weight(1f))
                KeyChangeContent(
                    modifier = Modifier.fillMaxWidth(),
                    uiState = uiState,
                    imageId = imageId,
                    onClickGamepadKey = onClickGamepadKey,
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Apply stays disabled until uiState.isKeyChanged is true.
            GamepadSettingBottomButtons(
                modifier = Modifier.padding(
                    bottom = 20.dp
                ).navigationBarsPadding(),
                isApplyButtonEnable = uiState.isKeyChanged,
                onResetClick = { showDialog = true },
                onApplyClick = onClickApply
            )
        }
    }
    // 弹窗
    if (showDialog) {
        // Dismissing by tapping outside or pressing Cancel only hides the dialog. The title and
        // message ask the user to confirm a reset that erases all changes back to the default
        // keys.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        onClickReset()
                    }
                ) {
                    // The confirm click hides the dialog before calling onClickReset.
                    Text(text = "确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                    }
                ) {
                    Text(text = "取消")
                }
            },
            title = {
                Text(text = "确定要重置么")
            },
            text = {
                Text(text = "所有修改将被抹除，确定要重置回默认按键么？")
            },
        )
    }
}

@Composable
fun KeyChangeContent(
    modifier: Modifier = Modifier,
    uiState: KeySettingState = KeySettingState(),
    imageId: Int,
    onClickGamepadKey: (Pair<GamepadKey, GamepadKey>) -> Unit = {}
) {
    GamepadSettingContentContainer(modifier = modifier, content = {
        ConstraintLayout(modifier = Modifier.fillMaxSize()) {
            // KeyChangeContentConstraintLayout receives the ConstraintLayout scope and returns a
            // composable lambda, which the trailing () invokes at once. Its callback gets a single
            // key, and find returns the first pair whose first element equals it. For example,
            // tapping M1 in the preview data reports (M1, X). A key with no matching pair reports
            // nothing, and if several pairs share a first element, only the first one is used.
            KeyChangeContentConstraintLayout(this, uiState, imageId) { key ->
                uiState.keyChangeList.find { it.first == key }?.let(onClickGamepadKey)
            }()
        }
    })
}

/**
 * The sample list pairs every key with itself except M1, which is paired with X, so the preview
 * shows one changed entry.
 */
@Preview
@Composable
fun KeyChangeScreenPreview() {
    KeyChangeScreen(
        uiState = KeySettingState(
            keyChangeList = listOf(
                Pair(GamepadKey.A, GamepadKey.A),
                Pair(GamepadKey.B, GamepadKey.B),
                Pair(GamepadKey.X, GamepadKey.X),
                Pair(GamepadKey.Y, GamepadKey.Y),
                Pair(GamepadKey.Plus, GamepadKey.Plus),
                Pair(GamepadKey.Minus, GamepadKey.Minus),
                Pair(GamepadKey.Up, GamepadKey.Up),
                Pair(GamepadKey.Down, GamepadKey.Down),
                Pair(GamepadKey.Left, GamepadKey.Left),
                Pair(GamepadKey.Right, GamepadKey.Right),
                Pair(GamepadKey.L1, GamepadKey.L1),
                Pair(GamepadKey.R1, GamepadKey.R1),
                Pair(GamepadKey.L2, GamepadKey.L2),
                Pair(GamepadKey.R2, GamepadKey.R2),
                Pair(GamepadKey.L3, GamepadKey.L3),
                Pair(GamepadKey.R3, GamepadKey.R3),
                Pair(GamepadKey.M1, GamepadKey.X),
                Pair(GamepadKey.M2, GamepadKey.M2)
            )
        ),
        imageId = R.drawable.gamepad_1002_2016_front
    )
}
