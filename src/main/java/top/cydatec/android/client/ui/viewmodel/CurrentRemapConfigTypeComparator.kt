/*
 * Orders remap configs by their type field alone, so configs of equal type compare as equal.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiV2RemapConfig

internal class CurrentRemapConfigTypeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as JoyMiV2RemapConfig).type, (b as JoyMiV2RemapConfig).type)
}
