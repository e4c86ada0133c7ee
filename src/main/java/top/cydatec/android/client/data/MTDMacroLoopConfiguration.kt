/*
 * Macro loop setting whose verify checks an expected value against one read back.
 */
package top.cydatec.android.client.data

data class MTDMacroLoopConfiguration(
    val enabled: Boolean,
    val intervalTicks: Int
) {
    fun verify(actual: MTDMacroLoopConfiguration) {
        // The interval is compared only when looping is enabled, and any mismatch throws
        // InvalidPayload for GET_MACRO_LOOP.
        if (enabled != actual.enabled || (enabled && intervalTicks != actual.intervalTicks)) {
            throw MTDProtocolException.InvalidPayload(MTDCommand.GET_MACRO_LOOP)
        }
    }
}
