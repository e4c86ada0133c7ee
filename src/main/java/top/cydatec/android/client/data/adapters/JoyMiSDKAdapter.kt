/*
 * Translates in both directions between an SDK's integer key positions and the app's GamepadKey
 * values, and holds no state, so calls can come in any order. The private constants hold the
 * position numbers. convertToGamepadKey turns an incoming position into a key, and
 * convertToSdkKeyValue goes the other way; each returns null for anything it has no pair for.
 * getAllSupportedKeys lists exactly the 25 keys that both conversions pair up, so each listed key
 * survives a round trip, for example Minus -> 10 -> Minus.
 */
package top.cydatec.android.client.data.adapters

import top.cydatec.android.client.data.model.GamepadKey

object JoyMiSDKAdapter {
    // Key position values used by the JoyMi SDK
    private const val HW_KEY_A_POS = 0
    private const val HW_KEY_B_POS = 1
    private const val HW_KEY_C_POS = 2
    private const val HW_KEY_X_POS = 3
    private const val HW_KEY_Y_POS = 4
    private const val HW_KEY_Z_POS = 5
    private const val HW_KEY_L1_POS = 6
    private const val HW_KEY_R1_POS = 7
    private const val HW_KEY_L2_POS = 8
    private const val HW_KEY_R2_POS = 9
    private const val HW_KEY_SELECT_POS = 10
    private const val HW_KEY_START_POS = 11
    private const val HW_KEY_HOME_POS = 12
    private const val HW_KEY_L3_POS = 13
    private const val HW_KEY_R3_POS = 14
    private const val HW_KEY_CAPTURE_POS = 15
    private const val HW_KEY_UP_POS = 16
    private const val HW_KEY_DOWN_POS = 17
    private const val HW_KEY_LEFT_POS = 18
    private const val HW_KEY_RIGHT_POS = 19
    /**
     * No constants exist for positions 20 and 21, so the numbering jumps from 19 to 22 and those
     * two positions fall to the null branch of convertToGamepadKey.
     */
    private const val HW_KEY_FN_POS = 22
    private const val HW_KEY_M1_POS = 23
    private const val HW_KEY_M2_POS = 24
    private const val HW_KEY_M3_POS = 25
    private const val HW_KEY_M4_POS = 26
    private const val HW_KEY_M5_POS = 27
    private const val HW_KEY_M6_POS = 28

    /**
     * Builds a new list on each call. Its 25 entries are exactly the keys that
     * convertToSdkKeyValue maps to a non-null value. They are grouped by kind, not sorted by
     * position number, so callers must not treat a key's index here as its position.
     */
    fun getAllSupportedKeys(): List<GamepadKey> = listOf(
        GamepadKey.A, GamepadKey.B, GamepadKey.X, GamepadKey.Y,
        GamepadKey.L1, GamepadKey.R1, GamepadKey.L2, GamepadKey.R2,
        GamepadKey.Minus, GamepadKey.Plus, GamepadKey.Home, GamepadKey.CAP,
        GamepadKey.Fn, GamepadKey.M1, GamepadKey.M2, GamepadKey.M3,
        GamepadKey.M4, GamepadKey.M5, GamepadKey.M6,
        GamepadKey.L3, GamepadKey.R3,
        GamepadKey.Up, GamepadKey.Down, GamepadKey.Left, GamepadKey.Right
    )

    /**
     * Maps a raw position to a key, for example 10 gives Minus and 15 gives CAP. Negative numbers,
     * 20, 21 and anything above 28 all give null, so callers must handle a missing key.
     */
    fun convertToGamepadKey(sdkKeyValue: Int): GamepadKey? = when (sdkKeyValue) {
        HW_KEY_A_POS -> GamepadKey.A
        HW_KEY_B_POS -> GamepadKey.B
        HW_KEY_X_POS -> GamepadKey.X
        HW_KEY_Y_POS -> GamepadKey.Y
        HW_KEY_L1_POS -> GamepadKey.L1
        HW_KEY_R1_POS -> GamepadKey.R1
        HW_KEY_L2_POS -> GamepadKey.L2
        HW_KEY_R2_POS -> GamepadKey.R2
        HW_KEY_SELECT_POS -> GamepadKey.Minus
        HW_KEY_START_POS -> GamepadKey.Plus
        HW_KEY_HOME_POS -> GamepadKey.Home
        HW_KEY_CAPTURE_POS -> GamepadKey.CAP
        HW_KEY_FN_POS -> GamepadKey.Fn
        HW_KEY_M1_POS -> GamepadKey.M1
        HW_KEY_M2_POS -> GamepadKey.M2
        HW_KEY_M3_POS -> GamepadKey.M3
        HW_KEY_M4_POS -> GamepadKey.M4
        HW_KEY_M5_POS -> GamepadKey.M5
        HW_KEY_M6_POS -> GamepadKey.M6
        HW_KEY_L3_POS -> GamepadKey.L3
        HW_KEY_R3_POS -> GamepadKey.R3
        HW_KEY_UP_POS -> GamepadKey.Up
        HW_KEY_DOWN_POS -> GamepadKey.Down
        HW_KEY_LEFT_POS -> GamepadKey.Left
        HW_KEY_RIGHT_POS -> GamepadKey.Right
        // The C and Z positions are named but give null, the same result as the else branch, so
        // these two hardware keys never reach the app as GamepadKey values.
        HW_KEY_Z_POS -> null
        HW_KEY_C_POS -> null
        else -> null
    }

    /**
     * Reverses convertToGamepadKey for the 25 supported keys, for example GamepadKey.Plus gives
     * 11. Any other GamepadKey value falls to else and gives null, which marks it as having no
     * position.
     */
    fun convertToSdkKeyValue(gamepadKey: GamepadKey): Int? = when (gamepadKey) {
        GamepadKey.A -> HW_KEY_A_POS
        GamepadKey.B -> HW_KEY_B_POS
        GamepadKey.X -> HW_KEY_X_POS
        GamepadKey.Y -> HW_KEY_Y_POS
        GamepadKey.L1 -> HW_KEY_L1_POS
        GamepadKey.R1 -> HW_KEY_R1_POS
        GamepadKey.L2 -> HW_KEY_L2_POS
        GamepadKey.R2 -> HW_KEY_R2_POS
        GamepadKey.Minus -> HW_KEY_SELECT_POS
        GamepadKey.Plus -> HW_KEY_START_POS
        GamepadKey.Home -> HW_KEY_HOME_POS
        GamepadKey.CAP -> HW_KEY_CAPTURE_POS
        GamepadKey.Fn -> HW_KEY_FN_POS
        GamepadKey.M1 -> HW_KEY_M1_POS
        GamepadKey.M2 -> HW_KEY_M2_POS
        GamepadKey.M3 -> HW_KEY_M3_POS
        GamepadKey.M4 -> HW_KEY_M4_POS
        GamepadKey.M5 -> HW_KEY_M5_POS
        GamepadKey.M6 -> HW_KEY_M6_POS
        GamepadKey.L3 -> HW_KEY_L3_POS
        GamepadKey.R3 -> HW_KEY_R3_POS
        GamepadKey.Up -> HW_KEY_UP_POS
        GamepadKey.Down -> HW_KEY_DOWN_POS
        GamepadKey.Left -> HW_KEY_LEFT_POS
        GamepadKey.Right -> HW_KEY_RIGHT_POS
        else -> null
    }
}
