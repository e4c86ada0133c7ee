/*
 * Holds an Int key, an Int fn and an Int list kb.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode all three properties.
 */
@Serializable
data class JoyMiKeyboardConfig(
    val key: Int,
    val fn: Int,
    val kb: List<Int>
)
