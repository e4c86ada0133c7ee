/*
 * Holds the user and official macro profile lists and the current selection. Every field is a
 * mutable var that defaults to empty or null.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.MacroProfile

data class MacroProfilesUIState(
    var profiles: List<MacroProfile> = emptyList(),
    var selectedProfile: MacroProfile? = null,
    var officialProfiles: List<MacroProfile> = emptyList()
)
