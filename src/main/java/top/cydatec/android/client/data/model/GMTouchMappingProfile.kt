/*
 * Holds a named, serializable list of touch mappings for an app intent; showKeyMapping defaults to
 * false when absent.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GMTouchMappingProfile(
    val name: String,
    val appIntent: String,
    val mappings: List<GMTouchMappingSetting>,
    val showKeyMapping: Boolean = false
)
