/*
 * Holds the home screen state as one data snapshot, which HomeViewModel replaces through copy on
 * every change. It also has two derived properties that look up the connected device's VID/PID in
 * JoyMiProductRegistry each time they are read, and both are false or empty unless currentDevice
 * is on the JOYMI_V2 platform.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.AppVersionInfo
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.model.JoyMiProductRegistry

data class HomeUIState(
    var currentDevice: DeviceInfo? = null,
    var deviceImage: Int = R.drawable.gamepad_default,
    var isConnected: Boolean = false,
    var appVersionInfo: AppVersionInfo? = null,
    var isVersionChecked: Boolean = false,
    var hasFirmwareUpdate: Boolean = false,
    val isWechatInstalled: Boolean = false,
    val isSimplifiedChinese: Boolean = false,
    val showCustomerService: Boolean = false,
    val platform: DevicePlatform = DevicePlatform.ZX,
    val showJoyMiOTAEntrance: Boolean = false,
    val joyMiV2Mode: Int? = null,
    val isModeBusy: Boolean = false,
    val modeError: Boolean = false,
    val batteryLevel: Int? = null
) {
    /**
     * True only when the current JOYMI_V2 product is found and its physically locked mode list
     * contains the current joyMiV2Mode; an unknown product or another platform gives false through
     * the `== true` check.
     */
    val isJoyMiV2ModeSwitchLocked: Boolean
        get() = currentDevice?.platform == DevicePlatform.JOYMI_V2 &&
            JoyMiProductRegistry.findProduct(currentDevice?.vid, currentDevice?.pid)
                ?.physicalSwitchLockedV2Modes
                ?.contains(joyMiV2Mode) == true

    /**
     * Empty for every platform other than JOYMI_V2, so switchJoyMiV2Mode rejects any requested
     * mode on those devices.
     */
    val supportedJoyMiV2Modes: List<Int>
        get() = if (currentDevice?.platform == DevicePlatform.JOYMI_V2) {
            JoyMiProductRegistry.supportedV2Modes(currentDevice?.vid, currentDevice?.pid)
        } else {
            emptyList()
        }
}
