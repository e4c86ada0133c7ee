/*
 * Describes one key's remap entry for kotlinx serialization; the turbo interval is stored under
 * the JSON name speedMs.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoyMiV2RemapConfig(
    val key: Int,
    val type: Int = 0x01,
    val mode: Int = 0,
    val parameter: Int = 0,
    @SerialName("speedMs")
    val turboIntervalMs: Int = 0,
    val remapKeys: List<Int> = emptyList()
)
