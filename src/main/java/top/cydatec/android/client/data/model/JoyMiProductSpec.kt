/*
 * Describes one product and derives its key lists from a firmware version. gamepadKeys merges the
 * base keys with the keys of every rule whose minimum the version reaches, and touchGamepadKeys
 * removes the touch-excluded numbers from that merged result.
 */
package top.cydatec.android.client.data.model

/**
 * 单个 VID/PID 产品的参数。
 *
 * - gamepadKeys 是基础按键。
 * - firmwareKeyRules 记录固件版本达到下限后额外提供的按键。
 * - touchExcludedKeys 记录不开放给触屏按键列表的编号。
 * - supportedV2Modes 是该产品支持的 V2 模式。
 * - physicalSwitchLockedV2Modes 记录由物理开关锁定的 V2 模式。
 */
data class JoyMiProductSpec(
    val vid: String,
    val pid: String,
    val scanIdentifier: String? = null,
    val gamepadKeys: List<Int> = JoyMiProductRegistry.DEFAULT_GAMEPAD_KEYS,
    val firmwareKeyRules: List<JoyMiFirmwareKeyRule> = emptyList(),
    val touchExcludedKeys: Set<Int> = emptySet(),
    val supportedV2Modes: List<Int> = JoyMiProductRegistry.DEFAULT_V2_MODES,
    val physicalSwitchLockedV2Modes: Set<Int> = emptySet(),
) {
    /**
     * Both ids must match, ignoring case; a null argument never equals the non-null stored id, so
     * it never matches.
     */
    fun matches(vid: String?, pid: String?): Boolean = vid.equals(this.vid, ignoreCase = true) && pid.equals(this.pid, ignoreCase = true)

    /** 根据固件版本计算应展示的按键：基础按键加上满足版本条件的规则按键，去重后排序。 */
    fun gamepadKeys(firmwareVersion: Int?): List<Int> {
        val extraKeys =
            firmwareKeyRules
                .filter { firmwareVersion != null && firmwareVersion >= it.minimumFirmwareVersion }
                .flatMap { it.keys }
        return (gamepadKeys + extraKeys).distinct().sorted()
    }

    fun touchGamepadKeys(firmwareVersion: Int?): List<Int> = gamepadKeys(firmwareVersion).filterNot { it in touchExcludedKeys }
}
