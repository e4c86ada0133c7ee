/*
 * Orders elements by their media key config key, and every element must be a JoyMiMediaKeyConfig
 * or the cast throws.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiMediaKeyConfig

internal class MediaKeyConfigKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int
        = compareValues((a as JoyMiMediaKeyConfig).key, (b as JoyMiMediaKeyConfig).key)
}
