/*
 * Sends a MessagePack-encoded map as a request and suspends until the handler stored under
 * responseCmd in commandContinuations is called with the reply. An Exception delivered as the
 * reply fails the caller; any other value is returned unparsed.
 */
package top.cydatec.android.client.data

import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.msgpack.core.MessagePack

/**
 * Generic request: packs [requestPayloadMap] with MessagePack, registers a one-shot handler
 * for [responseCmd] and suspends until that handler resumes with the response or an error.
 */
internal suspend fun JoyMiManager.sendJoyMiJsonRequestLocked(
    responseCmd: String,
    requestPayloadMap: Map<String, Any?>
): Any? = suspendCancellableCoroutine { continuation ->
    val handler: (Any?) -> Unit = { data ->
        when (data) {
            is Exception -> continuation.resumeWithException(data)
            else -> continuation.resume(data)
        }
    }

    // The handler is registered before any bytes are sent, so an early reply still finds it. Only
    // one handler per command is kept, so a second request for the same responseCmd replaces the
    // first caller's handler.
    if (commandContinuations.put(responseCmd, handler) != null) {
        Log.w("JoyMiManager", "Replaced an existing handler for $responseCmd. The previous request might not have completed.")
    }

    continuation.invokeOnCancellation {
        // The two-argument remove deletes the entry only while it is still this handler, so
        // cancelling does not evict a newer request's handler.
        commandContinuations.remove(responseCmd, handler)
        Log.w("JoyMiManager", "Request for $responseCmd cancelled.")
    }

    try {
        val packer = MessagePack.newDefaultBufferPacker()
        packPlainValue(packer, requestPayloadMap)
        packer.close()
        val packetBytes = packer.toByteArray()
        Log.d("JoyMiManager", "Sending generic JoyMi request for $responseCmd, payload: $requestPayloadMap")
        sendJoyMiPayload(packetBytes)
    } catch (e: Exception) {
        val errorMsg = "Failed to send generic request for $responseCmd: ${e.message}"
        Log.e("JoyMiManager", errorMsg, e)
        // Unregister before failing so that a later reply is not handed to an already-resumed
        // continuation.
        commandContinuations.remove(responseCmd, handler)
        continuation.resumeWithException(e)
    }
}
