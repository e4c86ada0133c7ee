/*
 * A key function that ignores its profile and always returns null, typed as Nothing?.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.data.model.MacroProfile

private object MacroProfileNullKey : (MacroProfile) -> Nothing? {
    override fun invoke(value: MacroProfile): Nothing? {
        return null
    }
}
