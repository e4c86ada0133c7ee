/*
 * Holds two integer motor values, serializable via kotlinx.serialization.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiV2VibrationConfig(
    val motor1: Int,
    val motor2: Int,
)
