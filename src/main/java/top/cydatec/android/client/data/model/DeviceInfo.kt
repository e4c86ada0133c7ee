package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that lacks any key;
 * joyconSide stays null unless set.
 */
@Serializable
data class DeviceInfo(
    var name: String = "", // 设备名称
    var vid: String = "", // 设备VID
    var pid: String = "", // 设备PID
    var version: String = "", // 设备软件版本
    var mode: DeviceMode = DeviceMode.MODE_UNKNOWN, // 设备控制模式
    var batteryLevel: BatterLevel = BatterLevel.LEVEL_EMPTY, // 手柄电量
    var isConnected: Boolean = false, // 是否已连接
    var isXboxLayout: Boolean = false, // 是否为Xbox按键布局
    var style: String = "", // 设备样式
    var platform: DevicePlatform = DevicePlatform.ZX, // 设备平台
    var joyconSide: JoyconSide? = null // Joy-Con 侧别
)
