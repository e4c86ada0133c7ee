/*
 * Maps app pid 2001 of vendor 1000 to a hardware pid by the last character of the trimmed version:
 * '0' gives 2002, '1' gives 2003, otherwise 2001. Other pids pass through unchanged, and a null
 * pid gives null.
 */
package top.cydatec.android.client.data.model

/** Retro Mini2 在应用中使用统一 PID，按版本号末位区分新旧硬件的 PID。 */
object JoyMiRetroMini2Product {
    const val VID: String = "1000"
    const val APP_PID: String = "2001"
    private const val OLD_HARDWARE_PID: String = "2002"
    private const val NEW_HARDWARE_PID: String = "2003"

    fun firmwarePid(vid: String?, pid: String?, version: String?): String? {
        if (pid == null) return null
        if (vid != VID || pid != APP_PID) return pid
        return when (version?.trim()?.lastOrNull()) {
            '0' -> OLD_HARDWARE_PID
            '1' -> NEW_HARDWARE_PID
            else -> pid
        }
    }
}
