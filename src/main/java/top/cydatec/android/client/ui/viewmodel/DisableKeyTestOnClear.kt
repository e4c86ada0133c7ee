/*
 * Turns key test off only while CommonBluetoothManager reports a connection, so invoking it when
 * disconnected does nothing.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiV2Repository

private class DisableKeyTestOnClear {
    suspend operator fun invoke() {
        if (CommonBluetoothManager.isConnected) {
            JoyMiV2Repository.setKeyTestEnabled(false)
        }
    }
}
