package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * 单路呼吸灯配置
 */
@Serializable
data class LampLightSettingData(
    val R: Int,
    val G: Int,
    val B: Int,
    val breathSpeed: Int,
    val breathSwitch: Int,
    val brightness: Int
)
