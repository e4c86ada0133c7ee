/*
 * Orders elements by their keyboard config key, and every element must be a JoyMiKeyboardConfig or
 * the cast throws.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiKeyboardConfig

internal class KeyboardConfigKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int
        = compareValues((a as JoyMiKeyboardConfig).key, (b as JoyMiKeyboardConfig).key)
}
