/*
 * Holds a fixed table of product specs and answers mode-list, key-list and scan-identifier queries
 * by finding the spec whose vendor and product ids match. Every query goes through findProduct,
 * which asks each spec's matches in list order. An unknown or null id falls back to the default
 * mode or key list, or to null for the scan identifier. Firmware-dependent keys are resolved
 * inside the spec, so key queries pass the firmware version along with the ids.
 */
package top.cydatec.android.client.data.model

/** 已知 JoyMi 产品的按键与模式参数表。 */
object JoyMiProductRegistry {
    const val VENDOR_ID: String = "1000"
    const val POCKET_PRO2_PID: String = "8952"
    val DEFAULT_V2_MODES: List<Int> = listOf(0, 3, 4, 6, 8, 9, 11, 12)
    val DEFAULT_GAMEPAD_KEYS: List<Int> = listOf(0, 1, 16, 17, 18, 19)

    private const val RETRO_MINI2_IDENTIFIER = "ig05"
    private const val POCKET_PRO2_IDENTIFIER = "lz02"
    private const val RETRO_MINI2_M1_KEY = 23
    private const val RETRO_MINI2_EXTENDED_KEYS_FIRMWARE = 2_048
    private val retroMini2ExtendedKeys: List<Int> = listOf(
        10,
        11,
        12,
        15,
        RETRO_MINI2_M1_KEY,
    )

    private val retroMini2BaseKeys: List<Int> = listOf(0, 1, 3, 4, 6, 7, 8, 9, 16, 17, 18, 19)
    private val pocketPro2GamepadKeys: List<Int> = listOf(0, 1, 3, 4, 6, 7, 8, 9, 10, 11, 13, 14, 16, 17, 18, 19)

    val products: List<JoyMiProductSpec> = listOf(
        JoyMiProductSpec(
            vid = VENDOR_ID,
            pid = "2000",
        ),
        JoyMiProductSpec(
            vid = VENDOR_ID,
            pid = "2001",
            scanIdentifier = RETRO_MINI2_IDENTIFIER,
            gamepadKeys = retroMini2BaseKeys,
            firmwareKeyRules = listOf(
                JoyMiFirmwareKeyRule(
                    minimumFirmwareVersion = RETRO_MINI2_EXTENDED_KEYS_FIRMWARE,
                    keys = retroMini2ExtendedKeys,
                ),
            ),
            touchExcludedKeys = setOf(RETRO_MINI2_M1_KEY),
        ),
        JoyMiProductSpec(
            vid = VENDOR_ID,
            pid = POCKET_PRO2_PID,
            scanIdentifier = POCKET_PRO2_IDENTIFIER,
            gamepadKeys = pocketPro2GamepadKeys,
            supportedV2Modes = listOf(0, 6, 8, 9, 11, 12),
            physicalSwitchLockedV2Modes = setOf(3, 4),
        ),
    )

    /**
     * The first matching entry wins, so list order decides which spec applies if two entries ever
     * share ids.
     */
    fun findProduct(vid: String?, pid: String?): JoyMiProductSpec? = products.firstOrNull { it.matches(vid, pid) }

    fun supportedV2Modes(vid: String?, pid: String?): List<Int> = findProduct(vid, pid)?.supportedV2Modes ?: DEFAULT_V2_MODES

    fun scanIdentifier(device: Device?): String? = findProduct(device?.vid, device?.pid)?.scanIdentifier

    /**
     * Example: pid 2001 with firmware 2048 or higher gives the twelve base keys plus 10, 11, 12,
     * 15 and 23, sorted; with firmware 2047 or null, only the base twelve.
     */
    fun gamepadKeys(vid: String?, pid: String?, firmwareVersion: Int?): List<Int> = findProduct(vid, pid)?.gamepadKeys(firmwareVersion) ?: DEFAULT_GAMEPAD_KEYS

    /**
     * For pid 2001 this is the same list without 23, which touchExcludedKeys removes.
     */
    fun touchGamepadKeys(vid: String?, pid: String?, firmwareVersion: Int?): List<Int> = findProduct(vid, pid)?.touchGamepadKeys(firmwareVersion) ?: DEFAULT_GAMEPAD_KEYS
}
