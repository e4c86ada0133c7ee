/*
 * Maps each supported consumer-control key to its numeric usage ID and gives it a fixed English
 * label through toString. The companion object holds two ordered subsets of the keys and looks up
 * a key by its ID. selectableEntries points at one of those subsets.
 */
package top.cydatec.android.client.data

/**
 * USB HID Consumer Usage 使用页支持的多媒体控制键
 */
enum class HidConsumerKey(val usageId: Int) {
    /**
     * Usage IDs are written in hex, and all 20 are distinct. fromUsageId returns the first match,
     * so a duplicate ID would hide the later constant.
     */
    POWER(0x30),
    MENU(0x40),
    MODE_STEP(0x82),
    KEYBOARD(0xB8),
    HOME(0x223),
    BACK(0x224),
    CALCULATOR(0x192),
    EMAIL_READER(0x18A),
    LOCAL_BROWSER(0x194),
    PLAYER(0x183),
    MUTE(0xE2),
    VOLUME_UP(0xE9),
    VOLUME_DOWN(0xEA),
    PLAY_PAUSE(0xCD),
    NEXT_TRACK(0xB5),
    PREVIOUS_TRACK(0xB6),
    STOP(0xB7),
    BRIGHTNESS_UP(0x6F),
    BRIGHTNESS_DOWN(0x70),
    SLEEP(0x32);

    /**
     * Labels here are fixed English text; localized labels come from
     * JoyMiConfigUtils.getMediaKeyDisplayText. The when must stay exhaustive, so every new
     * constant needs a branch here.
     */
    override fun toString(): String {
        return when (this) {
            POWER -> "Power"
            MENU -> "Menu"
            MODE_STEP -> "Mode Step"
            KEYBOARD -> "Keyboard"
            HOME -> "Home/Browser"
            BACK -> "Back"
            CALCULATOR -> "Calculator"
            EMAIL_READER -> "Email"
            LOCAL_BROWSER -> "Computer"
            PLAYER -> "Player"
            MUTE -> "Mute"
            VOLUME_UP -> "Volume+"
            VOLUME_DOWN -> "Volume-"
            PLAY_PAUSE -> "Play/Pause"
            NEXT_TRACK -> "Next Track"
            PREVIOUS_TRACK -> "Previous Track"
            STOP -> "Stop"
            BRIGHTNESS_UP -> "Brightness+"
            BRIGHTNESS_DOWN -> "Brightness-"
            SLEEP -> "Sleep"
        }
    }

    companion object {
        /**
         * Nine keys, including SLEEP.
         */
        val legacyEntries: List<HidConsumerKey> = listOf(
            MUTE,
            VOLUME_UP,
            VOLUME_DOWN,
            PLAY_PAUSE,
            NEXT_TRACK,
            PREVIOUS_TRACK,
            BRIGHTNESS_UP,
            BRIGHTNESS_DOWN,
            SLEEP
        )

        /**
         * Holds every constant except SLEEP (19 keys), in its own order.
         */
        val joyMiV2Entries: List<HidConsumerKey> = listOf(
            POWER,
            MENU,
            MODE_STEP,
            NEXT_TRACK,
            PREVIOUS_TRACK,
            STOP,
            KEYBOARD,
            PLAY_PAUSE,
            MUTE,
            VOLUME_UP,
            VOLUME_DOWN,
            HOME,
            BACK,
            CALCULATOR,
            EMAIL_READER,
            LOCAL_BROWSER,
            PLAYER,
            BRIGHTNESS_UP,
            BRIGHTNESS_DOWN
        )

        /**
         * This is the same list object as legacyEntries, so exactly those nine keys are offered.
         */
        val selectableEntries: List<HidConsumerKey> = legacyEntries

        /**
         * Linear scan over all constants; for example 0xE9 gives VOLUME_UP, and an ID with no
         * constant gives null.
         */
        fun fromUsageId(id: Int): HidConsumerKey? {
            return entries.firstOrNull { it.usageId == id }
        }
    }
}
