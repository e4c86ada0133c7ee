/*
 * Holds an immutable snapshot of an over-the-air update screen; a changed state is made by copying
 * it with new field values.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.R

/**
 * Defaults describe an idle state: no update found, not updating, progress 0.0f, no error and
 * empty status text.
 */
data class DeviceOTAUIState(
    val name: String = "墨攻",
    val version: String = "1.0.0",
    val hasUpdate: Boolean = false,
    val releaseNote: String = "版本信息",
    val deviceImageId: Int = R.drawable.gamepad_1002_2016_front,
    val isUpdating: Boolean = false,
    val updateProgress: Float = 0.0f,
    val updateSuccess: Boolean = false,
    val updateError: String? = null,
    val updateStatus: String = ""
)
