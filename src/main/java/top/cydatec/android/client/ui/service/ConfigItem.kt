/*
 * Pairs a configuration name with selection and applied flags and an optional mapping profile.
 */
package top.cydatec.android.client.ui.service

import top.cydatec.android.client.data.model.GMTouchMappingProfile

data class ConfigItem(
    val name: String,
    val isSelected: Boolean = false,
    val isApplied: Boolean = false,
    val profile: GMTouchMappingProfile? = null
)
