/*
 * Orders elements by their remap config key, and every element must be a JoyMiV2RemapConfig or the
 * cast throws.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiV2RemapConfig

internal class GamepadModeRemapConfigKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int
        = compareValues((a as JoyMiV2RemapConfig).key, (b as JoyMiV2RemapConfig).key)
}
