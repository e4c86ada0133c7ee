/*
 * Moves gamepad buttons between an available list and a configured list, and loads touch configs
 * into them. Both lists, the dialog flags and the drawer flag are MutableState holders that the
 * callers own and these functions write in place. dropButtonAt turns a drop point into game-area
 * coordinates by subtracting the top padding and clamping it, then appends the button to the
 * configured list and flags it in the available list. startInitialLoad expands the drawer and
 * launches runInitialLoad, which prefers remote configs, falls back to local ones only when the
 * remote result is null, and collapses the drawer at the end. topDrawerContent wraps these steps
 * in remembered callbacks and passes them to TopDrawer.
 */
package top.cydatec.android.client.ui.screen

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.utils.resolveJoyMiTouchDisplayGeometry
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.utils.joyMiProtocolPointToScreen
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import top.cydatec.android.client.ui.components.GamepadKeyContent
import androidx.compose.foundation.gestures.detectTapGestures
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import top.cydatec.android.client.utils.JoyMiTouchVector
import top.cydatec.android.client.utils.joyMiProtocolVectorToScreen
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.tooling.preview.Preview
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.utils.joyMiScreenPointToProtocol
import top.cydatec.android.client.utils.joyMiScreenVectorToProtocol

/**
 * Sets the selected button before raising the flag; both writes land before the next
 * recomposition, so the dialog opens with this button already selected.
 */
private fun openConfigDialog(
    button: GamepadButton,
    selectedButtonState: MutableState<GamepadButton?>,
    showConfigDialogState: MutableState<Boolean>
) {
    selectedButtonState.value = button
    showConfigDialogState.value = true
    Log.d("TouchConfig", "Opening config dialog for button ${button.gamepadKey}, config: ${button.config}")
}

private fun dropButtonAt(
    density: Density,
    projectedWidth: Float,
    projectedHeight: Float,
    unconfiguredButtons: List<GamepadButton>,
    topBarHeightPx: Int,
    configuredButtonsState: MutableState<List<GamepadButton>>,
    availableButtonsState: MutableState<List<GamepadButton>>,
    button: GamepadButton,
    dropPosition: Offset
) {
    // The padding is summed in Dp and then converted to px. With topBarHeightPx 112 at density 2,
    // the bar adds 56dp, which is 112px again, plus GameAreaTopPadding in px.
    val topPadding = with(density) {
        (GameAreaTopPadding + topBarHeightPx.toDp()).toPx()
    }
    // Only y is shifted, because the game area starts below the padding but at the left edge; a
    // drop at y 500 with 150px of padding becomes y 350.
    val adjustedPosition = Offset(
        x = dropPosition.x,
        y = dropPosition.y - topPadding
    )
    val constrainedPosition = adjustedPosition.let {
        val minX = 0f
        // The top-left corner must stay at least 80px from the right and bottom edges. Example:
        // width 1080 gives maxX 1000. If the area is narrower than 80px, or shorter than 80px plus
        // padding, the max falls below zero and coerceIn throws.
        val maxX = projectedWidth - 80f
        val minY = 0f
        // maxY also subtracts topPadding because y is now measured from the game area's top. With
        // height 1920 and padding 150, maxY is 1690.
        val maxY = projectedHeight - topPadding - 80f
        Offset(
            x = it.x.coerceIn(minX, maxX),
            y = it.y.coerceIn(minY, maxY)
        )
    }
    // The button is appended as a copy with its clamped position and the configured flag set, so
    // the configured list is in drop order.
    configuredButtonsState.value = configuredButtonsState.value + button.copy(
        isConfigured = true,
        position = constrainedPosition
    )
    // The available list keeps every button and only flips the flag on entries whose key matches
    // the dropped one.
    availableButtonsState.value = availableButtonsState.value.map {
        if (it.key == button.key) it.copy(isConfigured = true) else it
    }
    // This count is for logging only. It assumes the dropped button was part of the caller's
    // unconfigured snapshot.
    Log.d("TouchConfig", "Button ${button.gamepadKey} configured, remaining unconfigured: ${unconfiguredButtons.size - 1}")
}

/**
 * Starts loading touch configs without waiting for the result; the caller's composition goes on
 * while the load runs.
 */
private fun startInitialLoad(
    scope: CoroutineScope,
    drawerExpandedState: MutableState<Boolean>,
    projectedWidth: Float,
    projectedHeight: Float,
    gameFrameRotation: Int,
    isLocal: Boolean,
    onLocalModeChange: (Boolean) -> Unit,
    context: Context,
    configuredButtonsState: MutableState<List<GamepadButton>>,
    density: Density,
    topBarHeightPx: Int,
    availableButtonsState: MutableState<List<GamepadButton>>
) {
    // The drawer is expanded before the coroutine starts. runInitialLoad collapses it when it
    // finishes.
    drawerExpandedState.value = true
    // The load runs in the caller's scope, so it is tied to that scope's lifetime.
    scope.launch {
        runInitialLoad(
            projectedWidth = projectedWidth,
            projectedHeight = projectedHeight,
            gameFrameRotation = gameFrameRotation,
            isLocal = isLocal,
            onLocalModeChange = onLocalModeChange,
            context = context,
            configuredButtonsState = configuredButtonsState,
            density = density,
            topBarHeightPx = topBarHeightPx,
            availableButtonsState = availableButtonsState,
            drawerExpandedState = drawerExpandedState
        )
    }
}

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside an AnimatedVisibility
 * content block.
 */
@Composable
private fun AnimatedVisibilityScope.topDrawerContent(
    onBackClick: () -> Unit,
    scope: CoroutineScope,
    density: Density,
    topBarHeightPx: Int,
    projectedWidth: Float,
    projectedHeight: Float,
    gameFrameRotation: Int,
    isLocal: Boolean,
    onLocalModeChange: (Boolean) -> Unit,
    context: Context,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    drawerExpandedState: MutableState<Boolean>,
    configuredButtonsState: MutableState<List<GamepadButton>>,
    availableButtonsState: MutableState<List<GamepadButton>>,
    featureButtonSizeState: MutableState<Dp>,
    floatingButtonXState: MutableState<Float>,
    floatingButtonYState: MutableState<Float>,
    pendingInitialConfigsState: MutableState<List<JoyMiTouchConfig>?>,
    showConfigDialogState: MutableState<Boolean>,
    selectedButtonState: MutableState<GamepadButton?>
) {
    // The state holders are captured but are not remember keys, so they must stay the same objects
    // for this composable's lifetime.
    val onRefresh = remember(scope, density, topBarHeightPx, projectedWidth, projectedHeight, gameFrameRotation, isLocal, onLocalModeChange, context) {
        {
            startInitialLoad(
                scope = scope,
                drawerExpandedState = drawerExpandedState,
                projectedWidth = projectedWidth,
                projectedHeight = projectedHeight,
                gameFrameRotation = gameFrameRotation,
                isLocal = isLocal,
                onLocalModeChange = onLocalModeChange,
                context = context,
                configuredButtonsState = configuredButtonsState,
                density = density,
                topBarHeightPx = topBarHeightPx,
                availableButtonsState = availableButtonsState
            )
        }
    }
    // Converts the pixel size with the current density; keyed on density, so a density change
    // builds a new converter.
    val onButtonSizeChange = remember(density) {
        { sizePx: Int ->
            featureButtonSizeState.value = with(density) { sizePx.toDp() }
        }
    }
    // Has no keys and is built once; it only writes the two shared position holders.
    val onFloatingPositionChange = remember {
        { x: Float, y: Float ->
            floatingButtonXState.value = x
            floatingButtonYState.value = y
        }
    }
    // The reset lambda is rebuilt when any of its geometry inputs change, so a reset always uses
    // the current area size and rotation.
    val onReset = remember(isLocal, projectedWidth, projectedHeight, gameFrameRotation, density, topBarHeightPx) {
        {
            // Reset does nothing unless initial configs exist, matching hasInitialConfig passed to
            // TopDrawer.
            pendingInitialConfigsState.value?.let { configs ->
                showConfigDialogState.value = false
                // The dialog is closed and the selection cleared before the reload, so the dialog
                // never shows a button that the reload replaces.
                selectedButtonState.value = null
                // Reset reapplies the stored initial configs through the same loader that remote
                // and local loads use.
                loadTouchConfigsToUi(
                    isLocal = isLocal,
                    projectedWidth = projectedWidth,
                    projectedHeight = projectedHeight,
                    gameFrameRotation = gameFrameRotation,
                    density = density,
                    topBarHeightPx = topBarHeightPx,
                    configuredButtonsState = configuredButtonsState,
                    availableButtonsState = availableButtonsState,
                    configs = configs,
                    logLabel = "initial reset"
                )
            }
        }
    }
    // Reading drawerExpandedState.value here makes this content recompose when the load expands or
    // collapses the drawer.
    TopDrawer(
        onBackClick = onBackClick,
        onRefreshClick = onRefresh,
        onButtonSizeChange = onButtonSizeChange,
        onFloatingPositionChange = onFloatingPositionChange,
        onResetClick = onReset,
        importLauncher = importLauncher,
        drawerExpanded = drawerExpandedState.value,
        hasInitialConfig = pendingInitialConfigsState.value != null
    )
}

/**
 * Loads touch configs into the two button lists and then always collapses the drawer, whether
 * loading succeeded or failed.
 */
private suspend fun runInitialLoad(
    projectedWidth: Float,
    projectedHeight: Float,
    gameFrameRotation: Int,
    isLocal: Boolean,
    onLocalModeChange: (Boolean) -> Unit,
    context: Context,
    configuredButtonsState: MutableState<List<GamepadButton>>,
    density: Density,
    topBarHeightPx: Int,
    availableButtonsState: MutableState<List<GamepadButton>>,
    drawerExpandedState: MutableState<Boolean>
) {
    try {
        // The remote fetch is suspending, so the placed buttons stay as they are until it returns.
        val remoteConfigs = joyMiCmdGetRemoteJoyMiTouchConfigs(context)
        // Only null falls back to local configs. A non-null empty remote list is applied and
        // clears every placed button.
        if (remoteConfigs != null) {
            // Remote configs replace the UI lists and are logged under the "remote" label.
            loadTouchConfigsToUi(
                isLocal = isLocal,
                projectedWidth = projectedWidth,
                projectedHeight = projectedHeight,
                gameFrameRotation = gameFrameRotation,
                density = density,
                topBarHeightPx = topBarHeightPx,
                configuredButtonsState = configuredButtonsState,
                availableButtonsState = availableButtonsState,
                configs = remoteConfigs,
                logLabel = "remote"
            )
            Log.d("TouchConfig", "Remote configs loaded successfully: ${remoteConfigs.size} items")
        } else {
            Log.w("TouchConfig", "No remote configs available, using local configs")
            // The local configs are fetched only after the remote result came back null.
            val localConfigs = joyMiCmdGetLocalJoyMiTouchConfigs(context)
            // Local configs go through the same loader and are logged under the "initial" label.
            loadTouchConfigsToUi(
                isLocal = isLocal,
                projectedWidth = projectedWidth,
                projectedHeight = projectedHeight,
                gameFrameRotation = gameFrameRotation,
                density = density,
                topBarHeightPx = topBarHeightPx,
                configuredButtonsState = configuredButtonsState,
                availableButtonsState = availableButtonsState,
                configs = localConfigs,
                logLabel = "initial"
            )
        }
    } catch (e: Exception) {
        // This also catches failures from the local fallback, despite the message.
        Log.e("TouchConfig", "Failed to load remote configs: ${e.message}")
    }
    // The drawer, expanded when the load started, is collapsed here whether the load succeeded or
    // failed.
    drawerExpandedState.value = false
}
