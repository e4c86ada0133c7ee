/*
 * Holds the editable turbo key settings: a loaded copy and a working copy of the turbo data, each
 * pairing GamepadTurboKey entries with an Int defaulting to 0x14, plus speed bounds and key
 * positions per side.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

data class GMKeyTurboSettingState(
    var isKeyTurboChanged: Boolean = false,
    var maxSpeed: Int = 0,
    var minSpeed: Int = 0,
    var originalKeyTurboData: Pair<List<GamepadTurboKey>, Int> = Pair(listOf(), 0x14),
    var keyTurboData: Pair<List<GamepadTurboKey>, Int> = Pair(listOf(), 0x14),
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> =
        emptyMap()
)
