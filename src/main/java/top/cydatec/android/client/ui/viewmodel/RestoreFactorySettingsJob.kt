/*
 * Asks JoyMiV2Repository to restore factory settings when invoked from a coroutine.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiV2Repository

private class RestoreFactorySettingsJob {
    suspend operator fun invoke() {
        JoyMiV2Repository.restoreFactorySettings()
    }
}
