/*
 * Holds one device entry decoded with kotlinx.serialization, where the snake_case JSON keys named
 * in SerialName map to camelCase properties.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name, image and desc are required; every other key may be absent and falls back to its
 * default, such as null, an empty manualUrl or false for isJoycon.
 */
@Serializable
data class Device(
    val name: String,
    val image: String,
    val desc: String,
    val vid: String? = null,
    val pid: String? = null,
    @SerialName("is_xbox_layout") val isXboxLayout: Boolean? = null,
    @SerialName("manual_url") val manualUrl: String = "",
    val guid: String? = null,
    val uuid: String? = null,
    val style: String? = null,
    val platform: String? = null,
    @SerialName("replace_pids") val replacePids: List<String>? = null,
    @SerialName("is_joycon") val isJoycon: Boolean = false,
    @SerialName("joycon_side") val joyconSide: JoyconSide? = null
)
