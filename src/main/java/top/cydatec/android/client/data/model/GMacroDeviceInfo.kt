/*
 * Serializable device status; each field defaults to empty, zero or false, so fields absent from
 * the input decode to those values.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GMacroDeviceInfo(
    val firmwareVersion: String = "",
    val hardwareVersion: String = "",
    val projectCoding: String = "",
    val batteryLevel: Int = 0,
    val isConnected: Boolean = false
)
