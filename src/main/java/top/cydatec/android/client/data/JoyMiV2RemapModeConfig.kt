/*
 * Groups the remap entries that belong to one mode number, for kotlinx serialization.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiV2RemapModeConfig(
    val mode: Int,
    val configs: List<JoyMiV2RemapConfig> = emptyList()
)
