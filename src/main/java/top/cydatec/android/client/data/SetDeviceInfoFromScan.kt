package top.cydatec.android.client.data

import top.cydatec.android.client.data.model.BatterLevel
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DevicePlatform

internal suspend fun setDeviceInfoFromScan(device: Device, platform: DevicePlatform) {
    // Null until the new device reports a level.
    JoyMiManager._batteryLevel.value = null
    // A missing vid, pid or style becomes an empty string, and the device starts as not connected.
    JoyMiManager._deviceInfo.value = DeviceInfo(
        name = device.name,
        vid = device.vid ?: "",
        pid = device.pid ?: "",
        batteryLevel = BatterLevel.LEVEL_EMPTY,
        isConnected = false,
        style = device.style ?: "",
        platform = platform
    )
}
