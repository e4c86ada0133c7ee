package top.cydatec.android.client.data

import top.cydatec.android.client.data.model.DeviceInfo

// Update the connection status in the DeviceInfo StateFlow.
internal fun JoyMiManager.updateConnectionState(currentInfo: DeviceInfo, connected: Boolean) {
    // A null connectedDeviceName keeps the name already in currentInfo.
    _deviceInfo.value = currentInfo.copy(
        name = connectedDeviceName ?: currentInfo.name,
        isConnected = connected
    )
}
