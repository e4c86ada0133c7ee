/*
 * A usage event reduced to its time, package, class and effect on the foreground app.
 */
package top.cydatec.android.client.utils

internal data class ForegroundAppEvent(
    val timestamp: Long,
    val packageName: String?,
    val className: String?,
    val type: Type
) {
    enum class Type {
        RESUMED,
        PAUSED,
        CLEARED
    }
}
