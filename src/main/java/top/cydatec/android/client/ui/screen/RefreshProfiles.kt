/*
 * Awaits the view model's profile refresh from a suspending context.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel

private suspend fun refreshProfiles(model: MTDMacroViewModel) {
    model.refreshProfile()
}
