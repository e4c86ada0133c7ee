/*
 * Opens the device-connecting screen for a chosen device, first dropping a live connection to a
 * different device. It compares the chosen device with the manager's current device info,
 * disconnects and waits when they differ, then puts the device into the route as URL-encoded JSON
 * and records it as the last device.
 */
package top.cydatec.android.client.ui.screen

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.ui.navigation.Screens

/**
 * 导航到设备连接页面
 * 如果连接的设备不是当前选择的设备，会先断开旧连接，然后在 1 秒后再导航
 */
suspend fun navigateToDeviceConnecting(
    device: Device,
    navController: NavHostController,
    lastDevice: MutableState<Device?>
) {
    // 如果连接的设备不是选择的设备，先断开旧连接
    val deviceInfo = CommonBluetoothManager.deviceInfoState.value
    val isConnected = CommonBluetoothManager.isConnected

    if (isConnected) {
        // A null style on the chosen device is compared as an empty string, and the platform
        // string is converted before comparing.
        val isSameDevice = device.vid == deviceInfo?.vid &&
                           device.pid == deviceInfo?.pid &&
                           DevicePlatform.fromString(device.platform) == deviceInfo?.platform &&
                           (device.style ?: "") == deviceInfo?.style &&
                           device.joyconSide == deviceInfo?.joyconSide

        if (!isSameDevice) {
            // 断开旧连接
            CommonBluetoothManager.disconnectDevice()
            // 等待 1 秒
            delay(1000)
        }
    }

    // 使用 Json.encodeToString 进行序列化的 JSON 字符串表示
    val json = Json
    val selectedDeviceJson = json.encodeToString(Device.serializer(), device)
    // Uri.encode escapes the JSON so its braces and quotes survive as a query value.
    navController.navigateSingleTopTo("${Screens.DeviceConnecting.route}?selectedDevice=${Uri.encode(selectedDeviceJson)}")
    // 导航后保存 lastDevice
    lastDevice.value = device
}
