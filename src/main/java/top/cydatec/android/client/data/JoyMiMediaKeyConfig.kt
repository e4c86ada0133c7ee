package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

/**
 * Media key mapping: key id, primary consumer usage (cs) and optional second usage (cs2).
 */
@Serializable
data class JoyMiMediaKeyConfig(
    val key: Int,
    val cs: Int,
    val cs2: Int = 0
) {
    /**
     * Non-positive usages are dropped; when cs2 equals cs it appears once.
     */
    fun consumerUsageIds(): List<Int> =
        listOf(cs, cs2).filter { it > 0 }.distinct()
}
