package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * 设备分类
 */
@Serializable
data class DeviceSection(
    val title: String,
    val products: List<Device>
)
