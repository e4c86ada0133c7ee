/*
 * Binds one profile to a click callback, giving a no-argument action that calls back with it.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.data.model.MacroProfile

internal class ProfileClickAction(
    private val onClickProfile: (MacroProfile) -> Unit,
    private val item: MacroProfile
) : () -> Unit {
    override fun invoke() {
        onClickProfile(item)
    }
}
