package top.cydatec.android.client.data

import android.annotation.SuppressLint

/** Hands already-packed payload bytes to the background sender. */
@SuppressLint("MissingPermission")
internal fun JoyMiManager.sendJoyMiPayload(payload: ByteArray, onComplete: () -> Unit = {}) {
    // onComplete defaults to a no-op for callers that only need the bytes queued.
    sendPayloadInBackground(payload, onComplete)
}
