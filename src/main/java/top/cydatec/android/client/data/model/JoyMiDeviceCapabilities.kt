/*
 * Answers device feature checks by returning true when any listed rule matches the given vid, pid
 * and firmware version; a null vid or pid never matches.
 */
package top.cydatec.android.client.data.model

object JoyMiDeviceCapabilities {
    fun supportsNeverShutdown(vid: String?, pid: String?, firmwareVersion: Int?): Boolean {
        return neverShutdownRules.any { it.matches(vid, pid, firmwareVersion) }
    }

    fun supportsOTAUpgradeEntrance(vid: String?, pid: String?, firmwareVersion: Int?): Boolean {
        return otaUpgradeEntranceRules.any { it.matches(vid, pid, firmwareVersion) }
    }

    val neverShutdownRules = listOf(
        JoyMiFirmwareCapabilityRule(JoyMiPocketMiniProduct.VID, JoyMiPocketMiniProduct.PID, 0x0600),
        JoyMiFirmwareCapabilityRule("1000", "2001", 0x0900),
        JoyMiFirmwareCapabilityRule("1000", "8952", 0x0000)
    )

    /**
     * For example, firmware 0x0500 on the Pocket Mini ids passes this 0x0400 rule but fails the
     * 0x0600 never-shutdown rule.
     */
    val otaUpgradeEntranceRules = listOf(
        JoyMiFirmwareCapabilityRule(JoyMiPocketMiniProduct.VID, JoyMiPocketMiniProduct.PID, 0x0400)
    )
}
