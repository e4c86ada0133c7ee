/*
 * Holds app version metadata decoded with kotlinx.serialization, mapping the JSON's snake_case
 * keys onto the Kotlin properties.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If need_alert is missing from the JSON, it decodes as false.
 */
@Serializable
data class AppVersionInfo(
    @SerialName("latest_version_num")
    val versionNumber: String,

    @SerialName("version_info")
    val versionInfo: String,

    @SerialName("download_url")
    val downloadUrl: String,

    @SerialName("updated_at")
    val updatedAt: String,

    val platform: String,

    @SerialName("need_alert")
    val needAlert: Boolean = false
)
