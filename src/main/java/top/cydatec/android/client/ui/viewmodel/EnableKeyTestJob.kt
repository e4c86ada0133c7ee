/*
 * Turns key test on through JoyMiV2Repository when invoked from a coroutine.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiV2Repository

private class EnableKeyTestJob {
    suspend operator fun invoke() {
        JoyMiV2Repository.setKeyTestEnabled(true)
    }
}
