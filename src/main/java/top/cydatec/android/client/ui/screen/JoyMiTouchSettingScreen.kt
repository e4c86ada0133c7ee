/*
 * Draws a touch-key settings screen over a controller image and keeps the shown key changes in
 * step with the caller's state. JoyMiTouchSettingScreen holds a local copy of the key change list.
 * That copy is refreshed from uiState and also overwritten by the configure dialog's result, and
 * it is passed down through a copied state to JoyMiTouchSettingContent. Tapping a key reports the
 * key, then opens configuration with a callback that writes the applied configs back into the
 * local copy. A confirmation dialog sits in front of onClickReset, and two corner buttons overlay
 * the content.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingContentContainer
import top.cydatec.android.client.ui.viewmodel.TouchSettingState

@Composable
fun JoyMiTouchSettingScreen(
	modifier: Modifier = Modifier,
	uiState: TouchSettingState = TouchSettingState(),
	onClickGamepadKey: (JoyMiTouchConfig) -> Unit = {},
	onOpenTouchConfigure: (onConfigureDismiss: (List<JoyMiTouchConfig>) -> Unit) -> Unit = {},
	@DrawableRes imageId: Int,
	onClickReset: () -> Unit = {},
	onClickHelp: () -> Unit = {}
) {
	val context = LocalContext.current
	// remember keeps only the first list it sees, so the LaunchedEffect below is needed to pick up
	// later lists from uiState.
	val localKeyChangeList = remember { mutableStateOf(uiState.keyChangeList) }
	// Restarts whenever uiState.keyChangeList changes by equality, and then replaces any list
	// written locally by the configure callback.
	LaunchedEffect(uiState.keyChangeList) {
		localKeyChangeList.value = uiState.keyChangeList
	}
	
	// Only keyChangeList differs from uiState, so the content shows locally applied configs before
	// the caller's state catches up.
	val touchState = uiState.copy(keyChangeList = localKeyChangeList.value)
	
	// Controls whether the reset confirmation dialog is shown. It starts hidden and only the reset
	// corner button sets it to true.
	val showDialog = remember { mutableStateOf(false) }
	
	if (showDialog.value) {
		// Every path closes the dialog: dismissing outside, cancelling or confirming. Only the
		// confirm button calls onClickReset, after hiding the dialog.
		AlertDialog(
			onDismissRequest = { showDialog.value = false },
			confirmButton = {
				TextButton(onClick = {
					showDialog.value = false
					onClickReset()
				}) {
					Text(text = "确定")
				}
			},
			dismissButton = {
				TextButton(onClick = { showDialog.value = false }) {
					Text(text = "取消")
				}
			},
			title = { Text(text = "重置") },
			text = { Text(text = "确定要重置按键设置吗？") }
		)
	}
	
	Box(
		modifier = modifier
			.background(Color.White)
			.fillMaxSize()
	) {
		GamepadSettingBackground(imageId = imageId)
		Column(
			modifier = Modifier.fillMaxSize()
		) {
			// weight(1f) gives this scrolling column all the height left over after the 10dp
			// bottom spacer.
			Column(
				modifier = Modifier
					.weight(1f)
					.verticalScroll(rememberScrollState()),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				Spacer(modifier = Modifier.weight(1f))
				JoyMiTouchSettingContent(
					modifier = Modifier.fillMaxWidth(),
					uiState = touchState,
					imageId = imageId,
					onClickGamepadKey = { touchConfig ->
						onClickGamepadKey(touchConfig)
						onOpenTouchConfigure { appliedConfigs ->
							localKeyChangeList.value = appliedConfigs
						}
					}
				)
				Spacer(modifier = Modifier.weight(1f))
			}
			Spacer(modifier = Modifier.height(10.dp))
		}
		// Declared after the content Column so they draw on top of it in the Box.
		CornerButton("帮助", Alignment.TopEnd, PaddingValues(top = 20.dp, end = 20.dp), onClickHelp)
		// Unlike help, reset does not act at once; it only opens the confirmation dialog.
		CornerButton("重置", Alignment.TopStart, PaddingValues(top = 20.dp, start = 20.dp)) { showDialog.value = true }
	}
}

/** A small translucent button in a corner of the screen's box. */
@Composable
private fun BoxScope.CornerButton(text: String, alignment: Alignment, padding: PaddingValues, onClick: () -> Unit) {
	// The container is white at 10% alpha, so the background image shows through behind the white
	// label.
	Button(
		onClick = onClick,
		modifier = Modifier
			.align(alignment)
			.padding(padding),
		shape = RoundedCornerShape(5.dp),
		colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.1f)),
		contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
	) {
		Text(
			text = text,
			modifier = Modifier.padding(horizontal = 8.dp),
			style = MaterialTheme.typography.bodySmall,
			color = Color.White
		)
	}
}

/**
 * Hosts the key layout inside the shared settings container, filling it with a ConstraintLayout
 * whose content is built from the image, state and click handler.
 */
@Composable
fun JoyMiTouchSettingContent(
	modifier: Modifier = Modifier,
	uiState: TouchSettingState = TouchSettingState(),
	@DrawableRes imageId: Int,
	onClickGamepadKey: (JoyMiTouchConfig) -> Unit = {}
) {
	GamepadSettingContentContainer(modifier = modifier) {
		ConstraintLayout(
			modifier = Modifier.fillMaxSize()
		) {
			// The controller image, a button for each configured key and the lines joining them.
			JoyMiTouchSettingConstraintLayoutContent(this, imageId, uiState, onClickGamepadKey)()
		}
	}
}
