/*
 * Serializable device description with a version shown as uppercase hex.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable
import java.util.Locale

@Serializable
data class JoyMiDeviceInfo(
    val modeName: String = "",
    val version: Int = 0
) {
    /**
     * E.g. 255 gives "FF", and -1 gives "-1".
     */
    val versionString: String
        get() = version.toString(16).uppercase(Locale.US)
}
