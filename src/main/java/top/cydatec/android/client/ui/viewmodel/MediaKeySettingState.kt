/*
 * Holds the media key mapping screen's state: the selectable consumer keys, the original and
 * edited key lists, gamepad key positions grouped by side, and a change flag.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

/**
 * The selectable keys default to HidConsumerKey's legacy entries.
 */
data class MediaKeySettingState(
    var isKeyChanged: Boolean = false,
    val selectMediaKeyConfig: List<HidConsumerKey> = HidConsumerKey.Companion.legacyEntries,
    var originalKeyList: List<JoyMiMediaKeyConfig> = listOf(),
    var keyChangeList: List<JoyMiMediaKeyConfig> = listOf(),
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = mapOf(),
)
