package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DevicePlatform

// For a JoyMi V2 device matching the selected one, show the selected device's name.
fun homeDisplayDeviceInfo(
    connectedDevice: DeviceInfo?,
    selectedDevice: Device?
): DeviceInfo? {
    if (
        connectedDevice?.platform != DevicePlatform.JOYMI_V2 ||
        selectedDevice == null ||
        connectedDevice.vid != selectedDevice.vid ||
        connectedDevice.pid != selectedDevice.pid
    ) {
        return connectedDevice
    }
    return connectedDevice.copy(displayName = selectedDevice.name)
}

/**
 * A null device or a non-JoyMi V2 device follows the transport alone. JoyMi V2 also needs its own
 * isConnected flag.
 */
fun homeDeviceIsConnected(
    connectedDevice: DeviceInfo?,
    transportIsConnected: Boolean
): Boolean =
    transportIsConnected &&
        (
            connectedDevice?.platform != DevicePlatform.JOYMI_V2 ||
                connectedDevice.isConnected
            )

/**
 * The persisted guid, uuid and joyconSide always win, even when null. Style, platform and
 * replacePids fall back to the localized value only when null. All other fields, such as name,
 * stay localized.
 */
fun mergeLocalizedDevice(
    localizedDevice: Device,
    persistedDevice: Device
): Device =
    localizedDevice.copy(
        guid = persistedDevice.guid,
        uuid = persistedDevice.uuid,
        style = persistedDevice.style ?: localizedDevice.style,
        platform = persistedDevice.platform ?: localizedDevice.platform,
        replacePids = persistedDevice.replacePids ?: localizedDevice.replacePids,
        joyconSide = persistedDevice.joyconSide
    )
