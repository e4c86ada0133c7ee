/*
 * Draws the keyboard-mapping tab for the JoyMi gamepad. It stacks a white full-screen box, the
 * device background image and a column whose weighted, scrollable middle part holds the key
 * diagram, with the apply and reset buttons below it. A tap on a key in the diagram is passed up
 * unchanged through onClickGamepadKey. Apply goes to onClickApply and is enabled by
 * uiState.isKeyChanged. Reset never calls onClickReset directly: it sets local showDialog state,
 * and only the dialog's confirm button calls onClickReset, after closing the dialog.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentSize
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
import androidx.constraintlayout.compose.ChainStyle
import androidx.constraintlayout.compose.ConstraintLayout
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.GamepadSettingContentContainer
import top.cydatec.android.client.ui.viewmodel.KeyboardSettingState

/**
 * The dialog slot lambdas are top-level vals, so every recomposition hands AlertDialog and
 * TextButton the same lambda instances.
 */
private val noticeText = @Composable { Text(text = stringResource(R.string.text_notice)) }

private val resetConfirmText = @Composable {
    Text(
        text = stringResource(R.string.text_reset_confirm)
    )
}

/**
 * Typed with a RowScope receiver because that is the type of TextButton's content slot; the plain
 * title and body lambdas above need no receiver.
 */
private val customResetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.action_custom_reset),
        color = Color.Red
    )
}

private val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.text_cancel),
    )
}

/**
 * imageId has no default and must be a drawable id; the same id feeds both the background and the
 * key diagram. applyButtonText defaults to the apply label, and the main screen passes the save
 * label instead when a profile is being edited.
 */
@Composable
fun JoyMIKeyboardSettingScreen(
    modifier: Modifier = Modifier,
    uiState: KeyboardSettingState = KeyboardSettingState(),
    onClickGamepadKey: (JoyMiKeyboardConfig) -> Unit = {},
    @DrawableRes imageId: Int,
    @StringRes applyButtonText: Int = R.string.action_custom_apply,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
) {
    // Held with remember rather than rememberSaveable, so it starts false and an open dialog is
    // not restored after the activity is recreated.
    var showDialog by remember { mutableStateOf(false) }

    // All three ways out of the dialog (dismiss, cancel, confirm) clear the flag; only confirm
    // also calls onClickReset, and it clears the flag before that call.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    onClickReset()
                }, content = customResetButtonText)
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }, content = cancelButtonText)
            },
            title = noticeText,
            text = resetConfirmText,
        )
    }

    // Box children draw in order, so the background image lies under the column of diagram and
    // buttons.
    Box(
        modifier =
        modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        GamepadSettingBackground(
            imageId = imageId,
        )
        Column(
            modifier =
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this column the height left over after the spacer and the buttons
            // below, which keeps the buttons at the bottom while the diagram area scrolls on its
            // own.
            Column(
                modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(modifier = Modifier.weight(1f))
                JoyMiKeyboardSettingContent(
                    modifier = Modifier.fillMaxWidth(),
                    uiState = uiState,
                    imageId = imageId,
                    onClickGamepadKey = onClickGamepadKey,
                )
                Spacer(modifier = Modifier.weight(1f))
            }

            Spacer(
                modifier = Modifier.height(10.dp),
            )
            // The reset lambda is remembered once; it only writes the delegated showDialog state,
            // so the instance captured on first composition keeps working.
            GamepadSettingBottomButtons(
                modifier =
                Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isKeyChanged,
                applyButtonText = applyButtonText,
                onResetClick = remember {
                    {
                        showDialog = true
                    }
                },
                onApplyClick = onClickApply,
            )
        }
    }
}

/**
 * Holds only the diagram, without the background, scroll area or buttons; it forwards its image,
 * state and tap callback unchanged to JoyMiKeyboardConstraintContent inside the shared setting
 * container.
 */
@Composable
fun JoyMiKeyboardSettingContent(
    modifier: Modifier = Modifier,
    uiState: KeyboardSettingState = KeyboardSettingState(),
    @DrawableRes imageId: Int,
    onClickGamepadKey: (JoyMiKeyboardConfig) -> Unit = {},
) {
    GamepadSettingContentContainer(
        modifier = modifier,
    ) {
        // The gamepad image, one button per mapped key and the lines joining them.
        JoyMiKeyboardConstraintContent(imageId, uiState, onClickGamepadKey)
    }
}
