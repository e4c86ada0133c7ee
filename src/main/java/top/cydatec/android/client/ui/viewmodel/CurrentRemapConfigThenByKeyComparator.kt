/*
 * Compares with the supplied thenBy comparator first and falls back to the remap config key only
 * when it reports a tie.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiV2RemapConfig

internal class CurrentRemapConfigThenByKeyComparator<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thenBy.compare(a, b)
        // A nonzero thenBy result wins outright, so the key only breaks ties.
        if (previousCompare != 0) return previousCompare
        return compareValues((a as JoyMiV2RemapConfig).key, (b as JoyMiV2RemapConfig).key)
    }
}
