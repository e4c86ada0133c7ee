package top.cydatec.android.client.data

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Writes a single chunk and suspends until the write for [ch] is acknowledged.
 * Resumes with false when the write could not be started.
 */
internal suspend fun writeChunkAwaitAck(
    ch: BluetoothGattCharacteristic,
    gatt: BluetoothGatt,
    bs: ByteArray
): Boolean = suspendCancellableCoroutine { cont ->
    val q = JoyMiManager.writeAckWaiters.getOrPut(ch.uuid) { ArrayList() }
    // The waiter is queued before the write starts, so it is already in place once the send is
    // issued.
    q.add(cont)
    val queued = try {
        JoyMiManager.sendRawFrameToCharacteristic(gatt, ch, bs, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    } catch (e: Exception) {
        Log.e("JoyMiManager", "Error initiating ACK write: ${e.message}", e)
        false
    }
    // On a failed start, undo the registration and drop an emptied list so no empty entry stays
    // keyed by this UUID.
    if (!queued) {
        q.remove(cont)
        if (q.isEmpty()) JoyMiManager.writeAckWaiters.remove(ch.uuid)
        cont.resume(false)
        return@suspendCancellableCoroutine
    }
    // Cancellation removes only this waiter, leaving others queued.
    cont.invokeOnCancellation {
        q.remove(cont)
        if (q.isEmpty()) JoyMiManager.writeAckWaiters.remove(ch.uuid)
    }
}
