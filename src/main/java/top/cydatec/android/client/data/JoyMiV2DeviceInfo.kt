package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

/**
 * JoyMi V2 设备信息
 */
@Serializable
data class JoyMiV2DeviceInfo(
    val version: Int,
    val vid: Int,
    val pid: Int,
    val name: String,
) {
    /** VID 的十六进制字符串（大写，4 位） */
    val vidString: String get() = vid.toString(16).uppercase().padStart(4, '0')

    /** PID 的十六进制字符串（大写，4 位） */
    val pidString: String get() = pid.toString(16).uppercase().padStart(4, '0')

    /** 固件版本号十六进制字符串 */
    val versionString: String get() = version.toString(16).uppercase()
}
