/*
 * Turns the gamepad buttons laid out on screen into JoyMi touch configs in protocol coordinates,
 * then hands them to onApply directly in local mode or first sends them to the connected device.
 * Placed buttons keep their own position and any existing config, while every unconfigured
 * available button is put at the screen centre. For the JOYMI_V2 platform the repository calls run
 * in sequence inside the coroutine; otherwise JoyMiManager callbacks chain the screen config and
 * then the touch list. isApplying is cleared before onApply runs or a failure toast is shown.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import top.cydatec.android.client.R
import top.cydatec.android.client.data.BluetoothConnectionException
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.utils.joyMiProtocolScreenSize
import top.cydatec.android.client.utils.joyMiScreenPointToProtocol

internal suspend fun applyTouchConfig(
    screenWidthPx: Float,
    screenHeightPx: Float,
    displayRotation: Int,
    isLocalMode: Boolean,
    onApply: (List<JoyMiTouchConfig>) -> Unit,
    context: Context,
    configuredButtons: MutableState<List<GamepadButton>>,
    density: Density,
    statusBarHeightPx: Int,
    availableButtons: MutableState<List<GamepadButton>>,
    isApplying: MutableState<Boolean>
) {
    try {
        val fullConfigs = configuredButtons.value.map { button ->
            val globalPos = button.position
            // Adds half of 28dp to move from the top-left corner to the centre; at density 2 that
            // adds 28px to x.
            val screenX = globalPos.x + with(density) { (28.dp / 2).toPx() } // x y 是左上角，需转换为中心点
            // Y also gets the game area top padding plus the status bar height. The status bar
            // height is turned into dp so it can be added to the padding, then the sum is turned
            // back into px.
            val screenY = globalPos.y + with(density) { (28.dp / 2).toPx() } + with(density) {
                (GameAreaTopPadding + statusBarHeightPx.toDp()).toPx()
            }
            // The display rotation is passed in, so the same screen point maps to different
            // protocol coordinates in each orientation.
            val point = joyMiScreenPointToProtocol(
                screenX,
                screenY,
                screenWidthPx,
                screenHeightPx,
                displayRotation
            )

            val config = button.config
            // An existing config keeps all its other fields, and only x and y are replaced.
            if (config != null) {
                config.copy(x = point.x, y = point.y)
            } else {
                JoyMiTouchConfig(button.key, 0, x = point.x, y = point.y)
            }
        }

        // Every button that is not yet configured gets the screen centre and 14 as the second
        // argument.
        val pendingConfigs = availableButtons.value.filterNot { it.isConfigured }.map { button ->
            val point = joyMiScreenPointToProtocol(
                screenWidthPx / 2f,
                screenHeightPx / 2f,
                screenWidthPx,
                screenHeightPx,
                displayRotation
            )
            JoyMiTouchConfig(button.key, 14, x = point.x, y = point.y)
        }

        // Placed buttons come first in the list, followed by the pending ones.
        val allConfigs = fullConfigs + pendingConfigs
        // Width and height are cut to integers here, and the size is only used when updating the
        // device screen config.
        val protocolSize = joyMiProtocolScreenSize(
            screenWidthPx.toInt(),
            screenHeightPx.toInt(),
            displayRotation
        )
        Log.d("TouchConfig", "Applying and saving ${allConfigs.size} configs, isLocalMode=$isLocalMode")

        // Local mode makes no device calls, so protocolSize goes unused.
        if (isLocalMode) {
            isApplying.value = false
            onApply(allConfigs)
        } else if (CommonBluetoothManager.currentPlatform == DevicePlatform.JOYMI_V2) {
            if (!CommonBluetoothManager.isConnected) {
                throw BluetoothConnectionException("Not connected")
            }

            // If no screen config is returned, it counts as updated. Otherwise setScreenConfig
            // must return true, because && skips setTouchConfigs when it does not.
            val screenConfig = JoyMiV2Repository.getScreenConfig()
                ?.copy(andr_x = protocolSize.width, andr_y = protocolSize.height)
            val screenConfigUpdated =
                screenConfig == null || JoyMiV2Repository.setScreenConfig(screenConfig)
            val touchConfigApplied =
                screenConfigUpdated && JoyMiV2Repository.setTouchConfigs(allConfigs)
            isApplying.value = false
            if (touchConfigApplied) {
                onApply(allConfigs)
            } else {
                Toast.makeText(context, R.string.text_apply_touch_config_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            if (!JoyMiManager.isConnected()) {
                throw BluetoothConnectionException("Not connected")
            }

            // Get screen config first
            val configToUpdate = JoyMiManager.getScreenConfig()
            // Suspends this coroutine for 300 ms between reading the screen config and sending
            // anything.
            delay(300)

            val screenConfig = configToUpdate?.copy(
                andr_x = protocolSize.width,
                andr_y = protocolSize.height
            )
            // The callbacks may arrive on any thread, so finish posts to the main looper before
            // touching Compose state or showing a Toast.
            val handler = Handler(Looper.getMainLooper())
            var finished = false

            fun finish(success: Boolean) {
                handler.post {
                    // Only the first finish takes effect. For example, if a callback already
                    // reported and the send then returns false, the later finish(false) is
                    // ignored.
                    if (finished) return@post
                    finished = true
                    isApplying.value = false
                    if (success) {
                        onApply(allConfigs)
                    } else {
                        Toast.makeText(
                            context,
                            R.string.text_apply_touch_config_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            fun applyTouchConfigList() {
                var sent = false
                sent = JoyMiManager.setTouchConfig(allConfigs) {
                    // The result counts as success only when the send returned true and the device
                    // is still connected when the callback runs.
                    finish(sent && JoyMiManager.isConnected())
                }
                if (!sent) {
                    finish(false)
                }
            }

            if (screenConfig != null) {
                var sent = false
                // The touch list is sent only from inside this callback, so it always goes after
                // the screen config is acknowledged.
                sent = JoyMiManager.setScreenConfig(screenConfig) {
                    if (sent && JoyMiManager.isConnected()) {
                        applyTouchConfigList()
                    } else {
                        finish(false)
                    }
                }
                if (!sent) {
                    finish(false)
                }
            } else {
                Log.w("TouchConfig", "No screen config found to update.")
                applyTouchConfigList()
            }
        }
    } catch (e: BluetoothConnectionException) {
        Log.w("TouchConfig", "Device disconnected while applying touch config: ${e.message}")
        isApplying.value = false
        Toast.makeText(context, R.string.text_device_is_disconnected, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e("TouchConfig", "Failed to apply touch config: ${e.message}", e)
        isApplying.value = false
        Toast.makeText(context, R.string.text_apply_touch_config_failed, Toast.LENGTH_SHORT).show()
    }
}
