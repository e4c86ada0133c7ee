/*
 * Republishes the current device info with its version taken from the device's version string.
 */
package top.cydatec.android.client.data

import top.cydatec.android.client.data.model.DeviceInfo

internal suspend fun ensureDeviceInfoLoaded(currentInfo: DeviceInfo, deviceInfo: JoyMiDeviceInfo) {
    JoyMiManager._deviceInfo.value = currentInfo.copy(version = deviceInfo.versionString)
}
