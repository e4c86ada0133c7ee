/*
 * Lists the device platforms, with their serialized names for kotlinx.serialization and a lenient
 * string parser.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DevicePlatform {
    @SerialName("zx")
    ZX,

    @SerialName("gmacro")
    GMACRO,

    @SerialName("joymi")
    JOYMI,

    @SerialName("joymi-v2")
    JOYMI_V2,

    @SerialName("mtd")
    MTD,
    
    @SerialName("unknown")
    UNKNOWN;
    
    companion object {
        fun fromString(platform: String?): DevicePlatform {
            // Matching ignores case, so "JOYMI-V2" gives JOYMI_V2. Null or any unrecognized string
            // gives ZX; UNKNOWN comes back only for the text "unknown".
            return when (platform?.lowercase()) {
                "zx" -> ZX
                "gmacro" -> GMACRO
                "joymi" -> JOYMI
                "joymi-v2" -> JOYMI_V2
                "mtd" -> MTD
                "unknown" -> UNKNOWN
                // 默认值
                else -> ZX
            }
        }
    }
}
