/*
 * One macro step: a button value held for a tick count.
 */
package top.cydatec.android.client.data

data class MTDMacroAction(
    val buttons: Int,
    val intervalTicks: Int
) {
    /**
     * Each tick is 10 ms, so 5 ticks give 50 ms.
     */
    val intervalMilliseconds: Int
        get() = intervalTicks * 10
}
