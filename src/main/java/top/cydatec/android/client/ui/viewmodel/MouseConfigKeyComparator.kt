/*
 * Orders elements by their mouse config key, and every element must be a JoyMiMouseConfig or the
 * cast throws.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiMouseConfig

internal class MouseConfigKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int
        = compareValues((a as JoyMiMouseConfig).key, (b as JoyMiMouseConfig).key)
}
