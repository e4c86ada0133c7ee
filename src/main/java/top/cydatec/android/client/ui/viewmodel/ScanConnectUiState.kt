/*
 * Holds scan-and-connect screen state, starting with connecting set and a default gamepad drawable
 * as the device image.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.Device

data class ScanConnectUiState(
    var selectedDevice: Device? = null,
    var isConnecting: Boolean = true,
    var deviceImage: Int = R.drawable.gamepad_default
)
