/*
 * Turns key test off through JoyMiV2Repository when invoked from a coroutine.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiV2Repository

private class DisableKeyTestJob {
    suspend operator fun invoke() {
        JoyMiV2Repository.setKeyTestEnabled(false)
    }
}
