package top.cydatec.android.client.ui.screen

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.utils.joyMiProtocolPointToScreen

private val GameAreaTopPadding = 0.dp

// Places the given protocol configs onto the game area; buttons in mode 14 stay in the available list.
private fun loadTouchConfigsToUi(
    isLocal: Boolean,
    projectedWidth: Float,
    projectedHeight: Float,
    gameFrameRotation: Int,
    density: Density,
    topBarHeightPx: Int,
    configuredButtonsState: MutableState<List<GamepadButton>>,
    availableButtonsState: MutableState<List<GamepadButton>>,
    configs: List<JoyMiTouchConfig>,
    logLabel: String
) {
    try {
        Log.d("TouchConfig", "Loading $logLabel configs: ${configs.size} items, isLocalMode=$isLocal")
        
        val newConfigured = mutableListOf<GamepadButton>()
        // The lists are rebuilt from the full button set rather than merged, so anything
        // configured earlier is replaced. Configs whose key matches no button are skipped. A
        // repeated key adds that button to the configured list again.
        val newAvailable = getAvailableButtons().toMutableList()
        configs.forEach { protocolConfig ->
            val index = newAvailable.indexOfFirst { it.key == protocolConfig.key }
            if (index != -1) {
                val button = newAvailable[index]
                // Mode 14 buttons are not placed and stay unconfigured in the available list.
                if (protocolConfig.mode == 14) {
                    Log.d("TouchConfig", "Button ${button.gamepadKey} has mode=14, keeping in available area")
                } else {
                    val screenPoint = joyMiProtocolPointToScreen(
                        protocolConfig.x,
                        protocolConfig.y,
                        projectedWidth,
                        projectedHeight,
                        gameFrameRotation
                    )
                    // The padding is the fixed game-area padding plus the measured top bar. The
                    // pixel-to-dp-to-pixel round trip yields the bar's pixel height.
                    val topPaddingPx = with(density) {
                        (GameAreaTopPadding + topBarHeightPx.toDp()).toPx()
                    }
                    val screenX = screenPoint.x
                    // The protocol point maps to full projected-screen coordinates, but button
                    // positions are relative to the game area below the top bar. The top offset is
                    // therefore removed here. Example: 56px bar, point y=300 gives y=244.
                    val screenY = screenPoint.y - topPaddingPx
                    // Positions are stored as a button's top-left corner, so half of a 28dp button
                    // is subtracted to center it on the protocol point; at density 2 that is 28px.
                    // Negative results are clamped to zero, which can shift buttons near the left
                    // or top edge off-center.
                    val halfButtonSize = with(density) { (28.dp / 2f).toPx() }
                    val loadedPosition = Offset(
                        x = (screenX - halfButtonSize).coerceAtLeast(0f),
                        y = (screenY - halfButtonSize).coerceAtLeast(0f)
                    )
                    newConfigured.add(
                        button.copy(
                            isConfigured = true,
                            position = loadedPosition,
                            config = protocolConfig
                        )
                    )
                    // The button stays in the available list, flagged as configured. This lets the
                    // unconfigured count below exclude it.
                    newAvailable[index] = button.copy(isConfigured = true)
                    Log.d("TouchConfig", "Loaded button ${button.gamepadKey} at position $loadedPosition with config: $protocolConfig")
                }
            }
        }
        // Both states are assigned only after the loop. If a config fails partway, the catch
        // leaves the previous UI untouched.
        configuredButtonsState.value = newConfigured
        availableButtonsState.value = newAvailable
        val configuredCount = configuredButtonsState.value.size
        val availableUnconfiguredCount = availableButtonsState.value.count { !it.isConfigured }
        Log.d("TouchConfig", "$logLabel loading complete. Configured: $configuredCount, Available: $availableUnconfiguredCount")
    } catch (e: Exception) {
        // Errors are logged and swallowed, and neither state changes.
        Log.e("TouchConfig", "Failed to load $logLabel touch configs: ${e.message}")
    }
}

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
    val topPadding = with(density) {
        (GameAreaTopPadding + topBarHeightPx.toDp()).toPx()
    }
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
        val maxY = projectedHeight - topPadding - 80f
        Offset(
            x = it.x.coerceIn(minX, maxX),
            y = it.y.coerceIn(minY, maxY)
        )
    }
    configuredButtonsState.value = configuredButtonsState.value + button.copy(
        isConfigured = true,
        position = constrainedPosition
    )
    availableButtonsState.value = availableButtonsState.value.map {
        if (it.key == button.key) it.copy(isConfigured = true) else it
    }
    // This count is for logging only. It assumes the dropped button was part of the caller's
    // unconfigured snapshot.
    Log.d("TouchConfig", "Button ${button.gamepadKey} configured, remaining unconfigured: ${unconfiguredButtons.size - 1}")
}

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
    val onButtonSizeChange = remember(density) {
        { sizePx: Int ->
            featureButtonSizeState.value = with(density) { sizePx.toDp() }
        }
    }
    val onFloatingPositionChange = remember {
        { x: Float, y: Float ->
            floatingButtonXState.value = x
            floatingButtonYState.value = y
        }
    }
    val onReset = remember(isLocal, projectedWidth, projectedHeight, gameFrameRotation, density, topBarHeightPx) {
        {
            // Reset does nothing unless initial configs exist, matching hasInitialConfig passed to
            // TopDrawer.
            pendingInitialConfigsState.value?.let { configs ->
                showConfigDialogState.value = false
                selectedButtonState.value = null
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
        val remoteConfigs = joyMiCmdGetRemoteJoyMiTouchConfigs(context)
        // Only null falls back to local configs. A non-null empty remote list is applied and
        // clears every placed button.
        if (remoteConfigs != null) {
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
            val localConfigs = joyMiCmdGetLocalJoyMiTouchConfigs(context)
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
