/*
 * Draws the function (media) key tab for the JoyMi gamepad, laid out like the keyboard tab. A
 * white full-screen box holds the device background image and a column with a weighted, scrollable
 * diagram area above the apply and reset buttons. Taps on the diagram go out unchanged as a
 * JoyMiMediaKeyConfig through onClickGamepadKey. Apply goes to onClickApply and is enabled only
 * while uiState.isKeyChanged is true. Reset opens a local confirmation dialog, and onClickReset
 * runs only from its confirm button. The diagram comes from calling Content() on a
 * JoyMiMediaKeySettingConstraintLayoutContent built with the ConstraintLayout scope.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.GamepadSettingContentContainer
import top.cydatec.android.client.ui.viewmodel.MediaKeySettingState

private val noticeText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.text_notice))
}

private val resetConfirmText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.text_reset_confirm))
}

private val customResetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.action_custom_reset),
        color = Color.Red,
    )
}

private val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.text_cancel),
    )
}

/**
 * imageId has no default and carries both drawable and color resource annotations; the same id is
 * used for the background and for the diagram. applyButtonText lets the caller switch between
 * apply and save wording.
 */
@Composable
fun JoyMiFunctionKeySettingScreen(
    modifier: Modifier = Modifier,
    uiState: MediaKeySettingState = MediaKeySettingState(),
    onClickGamepadKey: (JoyMiMediaKeyConfig) -> Unit = { _ -> },
    @DrawableRes @ColorRes imageId : Int,
    @StringRes applyButtonText:Int = R.string.action_custom_apply,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
) {
    // Confirmation dialog shown before resetting the key mappings
    var showDialog by remember { mutableStateOf(false) }
    // Plain remember, so the flag starts false and is not restored after recreation.
    if (showDialog) {
        // Outside tap or back, and the cancel button, only clear the flag; the confirm button
        // clears it first and then calls onClickReset.
        AlertDialog(
            onDismissRequest = {
                showDialog = false
            },
            confirmButton = {
                TextButton(
                    content = { Text("确定") },
                    onClick = {
                        showDialog = false
                        onClickReset()
                    },
                )
            },
            dismissButton = {
                TextButton(
                    content = { Text("取消") },
                    onClick = {
                        showDialog = false
                    },
                )
            },
            title = {
                Text(
                    text = "提醒",
                )
            },
            text = {
                Text(
                    text = "重置当前按键功能映射?",
                )
            },
        )
    }
    // The background is drawn first, so it sits under the column that follows.
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        GamepadSettingBackground(imageId = imageId)
        // The outer column splits the height between the weighted diagram area and the
        // fixed-height spacer and buttons, so the buttons stay at the bottom.
        Column(
            modifier = Modifier.Companion.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) hands this column all height not taken by the spacer and buttons below;
            // its content scrolls inside that height when it is taller.
            Column(
                modifier = Modifier.Companion
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(modifier = Modifier.Companion.weight(1f))

                JoyMiMediaKeySettingContent(
                    modifier = Modifier.Companion.fillMaxWidth(),
                    uiState = uiState,
                    imageId = imageId,
                    onClickGamepadKey = onClickGamepadKey
                )

                Spacer(modifier = Modifier.Companion.weight(1f))
            }
            // Fixed 10 dp gap between the scrolling diagram and the buttons.
            Spacer(
                modifier = Modifier.Companion
                    .height(10.dp),
            )
            // Read again on each recomposition, so a new uiState from the caller turns the apply
            // button on or off. Here the reset lambda is not remembered, so a new instance is
            // passed each time this composes.
            val keyChanged = uiState.isKeyChanged
            // The reset callback only opens the confirmation dialog.
            GamepadSettingBottomButtons(
                modifier = Modifier.Companion
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = keyChanged,
                applyButtonText = applyButtonText,
                onResetClick = {
                    showDialog = true
                }, onApplyClick = onClickApply
            )
        }
    }
}

/**
 * Holds only the diagram, without the background, scroll area or buttons; the screen above passes
 * fillMaxWidth and forwards its state and tap callback unchanged.
 */
@Composable
fun JoyMiMediaKeySettingContent(
    modifier: Modifier = Modifier,
    uiState: MediaKeySettingState = MediaKeySettingState(),
    @DrawableRes @ColorRes imageId : Int,
    onClickGamepadKey: (JoyMiMediaKeyConfig) -> Unit = { _ -> },
) {
    // GamepadSettingContentContainer wraps a ConstraintLayout that fills it.
    GamepadSettingContentContainer(modifier = modifier) {
        // The layout's own scope, this, goes to JoyMiMediaKeySettingConstraintLayoutContent
        // together with the image, state and tap callback. Content() is then called on the result,
        // so everything it emits is placed inside this ConstraintLayout.
        ConstraintLayout(
            modifier = Modifier.Companion
                .fillMaxSize(),
        ) {
            // The gamepad image, one button per changed key and the lines joining them.
            JoyMiMediaKeySettingConstraintLayoutContent(this, imageId, uiState, onClickGamepadKey).Content()
        }
    }
}
