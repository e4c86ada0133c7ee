/*
 * Orders elements by their macro config key, and every element must be a JoyMiV2MacroConfig or the
 * cast throws.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiV2MacroConfig

internal class ProfileConfigKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int
        = compareValues((a as JoyMiV2MacroConfig).key, (b as JoyMiV2MacroConfig).key)
}
