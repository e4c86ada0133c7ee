/*
 * Serializable record pairing key with gp, plus an optional, mutable times value that defaults to
 * null.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiGamepadConfig(
    val key: Int,
    val gp: Int,
    var times: Int? = null
)
