/*
 * Holds the state of the scan-and-connect screen. On creation it reads the "selectedDevice" entry
 * from the saved state, URL-decodes it, parses it as a JSON Device and publishes the device with
 * its front image through a read-only state flow. The screen then calls startConnect and
 * connectFailed to turn the connecting flag on or off. Each update copies the current state, so
 * the device and image stay as they are.
 */
package top.cydatec.android.client.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.resources.DeviceResourceManager

@HiltViewModel
class ScanConnectViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ScanConnectUiState())
    val uiState = _uiState.asStateFlow()
    private var selectedDeviceString =
        savedStateHandle.get<String>("selectedDevice")
    init {
        // 初始化加载
        viewModelScope.launch {
            // The entry arrives URL-encoded, so it is decoded to plain JSON before being parsed
            // into a Device.
            val device = Json.decodeFromString<Device>(Uri.decode(selectedDeviceString) ?: "")
            // Only the front image is kept from the lookup, chosen by the device's vid, pid, style
            // and Joy-Con side.
            _uiState.update { currentState ->
                currentState.copy(
                    selectedDevice = device,
                    deviceImage = DeviceResourceManager.getDeviceImage(
                        vid = device.vid,
                        pid = device.pid,
                        style =device.style,
                        joyconSide = device.joyconSide,
                    ).front
                )
            }
        }
    }
    fun startConnect() {
        _uiState.update { currentState ->
            currentState.copy(
                isConnecting = true,
            )
        }
    }
    fun connectFailed() {
        _uiState.update { currentState ->
            currentState.copy(
                isConnecting = false,
            )
        }
    }
}
