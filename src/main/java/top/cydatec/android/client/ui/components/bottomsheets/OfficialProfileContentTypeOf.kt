/*
 * Turns a per-profile content-type function into an index lookup over the given list; an
 * out-of-range index throws.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.data.model.MacroProfile

private class OfficialProfileContentTypeOf(
    private val contentType: (MacroProfile) -> Any?,
    private val items: List<MacroProfile>
) : (Int) -> Any? {
    override fun invoke(value: Int): Any? {
        return contentType(items[value])
    }
}
