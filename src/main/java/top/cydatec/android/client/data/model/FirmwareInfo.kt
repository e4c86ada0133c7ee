package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 固件信息
 */
@Serializable
data class FirmwareInfo(
    @SerialName("has_update")
    val hasUpdate: Boolean,
    @SerialName("latest_version")
    val latestVersion: String,
    @SerialName("download_url")
    val downloadUrl: String? = null
)
