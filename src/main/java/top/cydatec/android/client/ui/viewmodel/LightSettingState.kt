/*
 * Holds light settings as a loaded original and an edited copy, for both lamp data and mode, plus
 * a changed flag.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.LampLightData

data class LightSettingState(
    var isLightChanged: Boolean = false,
    var originalLightData: LampLightData? = null,
    var lightData: LampLightData? = null,
    var mtdMode: Int? = null,
    var originalMTDMode: Int? = null
)
