package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * 远程设备信息
 *
 * @param [name] 设备的名称
 * @param [deviceID] 用于区分特定设备的ID
 * @param [lastConnectedURL] 上一次连接的服务器地址
 */
@Serializable
data class RemoteDevice(
    var name: String,
    var deviceID: String,
    var lastConnectedURL: String?,
)
