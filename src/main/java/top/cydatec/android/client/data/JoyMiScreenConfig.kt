/*
 * Serializable record of five integers: an iOS version plus x and y values per platform.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiScreenConfig(
    val ios_ver: Int,
    val ios_x: Int,
    val ios_y: Int,
    val andr_x: Int,
    val andr_y: Int,
)
