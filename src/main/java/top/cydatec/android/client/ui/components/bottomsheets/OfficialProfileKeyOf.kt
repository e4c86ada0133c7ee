/*
 * Turns a per-profile key function into an index lookup over the given list; out-of-range indexes
 * throw.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.data.model.MacroProfile

private class OfficialProfileKeyOf(
    private val key: (MacroProfile) -> Any?,
    private val items: List<MacroProfile>
) : (Int) -> Any? {
    override fun invoke(value: Int): Any? {
        return key(items[value])
    }
}
