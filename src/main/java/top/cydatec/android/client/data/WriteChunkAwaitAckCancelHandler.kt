/*
 * Cancellation callback for one coroutine in waiters, a list of continuations waiting for a write
 * acknowledgement on characteristic.
 */
package top.cydatec.android.client.data

import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.CancellableContinuation

/** Drops the registered ack waiter on cancellation. */
internal class WriteChunkAwaitAckCancelHandler(
    private val waiters: MutableList<CancellableContinuation<Boolean>>,
    private val cont: CancellableContinuation<Boolean>,
    private val characteristic: BluetoothGattCharacteristic
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        waiters.remove(cont)
        // When the last waiter is gone, the characteristic's UUID entry is dropped from
        // writeAckWaiters, so no empty list is left behind.
        if (waiters.isEmpty()) JoyMiManager.writeAckWaiters.remove(characteristic.uuid)
    }
}
