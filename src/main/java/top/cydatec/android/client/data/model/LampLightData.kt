package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * 灯光设置数据
 */
@Serializable
data class LampLightData(
    val lamplight: List<LampLightSettingData>
)
