package top.cydatec.android.client.data

import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.msgpack.core.MessagePack

/**
 * Generic JoyMi request/response: registers a one-shot handler for [responseCmd], packs
 * [requestPayloadMap] as a MessagePack str->str map and sends it. [parseFn] turns the response
 * into the caller's result type; a parse failure resumes with the exception.
 * There is no timeout, so this suspends until the device responds.
 */
internal suspend fun <T> JoyMiManager.sendRequest(
    responseCmd: String,
    requestPayloadMap: Map<String, String>,
    parseFn: (Any?) -> T
): T = suspendCancellableCoroutine { continuation ->
    @Suppress("UNCHECKED_CAST")
    val typedContinuation = continuation as CancellableContinuation<Any?>

    val handler: (Any?) -> Unit = { data ->
        when (data) {
            is Exception -> typedContinuation.resumeWithException(data)
            else -> try {
                typedContinuation.resume(parseFn(data))
            } catch (e: Exception) {
                val parseErrorMsg = "Error parsing response for $responseCmd: ${e.message}"
                Log.e("JoyMiManager", parseErrorMsg, e)
                typedContinuation.resumeWithException(e)
            }
        }
    }

    // A second request for the same responseCmd replaces this entry, so the earlier caller stays
    // suspended until cancelled.
    if (commandContinuations.put(responseCmd, handler) != null) {
        Log.w("JoyMiManager", "Replaced an existing handler for $responseCmd. The previous request might not have completed.")
    }

    continuation.invokeOnCancellation {
        commandContinuations.remove(responseCmd, handler)
        Log.w("JoyMiManager", "Request for $responseCmd cancelled.")
    }

    try {
        val packer = MessagePack.newDefaultBufferPacker()
        // The header count must equal the pairs packed below, or the receiver misreads the map; an
        // empty map packs as a zero-length map.
        packer.packMapHeader(requestPayloadMap.size)
        for ((key, value) in requestPayloadMap) {
            packer.packString(key)
            packer.packString(value)
        }
        // close flushes the buffer, so it must precede toByteArray or the bytes may be incomplete.
        packer.close()
        val packetBytes = packer.toByteArray()
        Log.d("JoyMiManager", "Sending request for $responseCmd, payload: $requestPayloadMap, bytes: ${packetBytes.toHexString()}")
        sendJoyMiPayload(packetBytes)
    } catch (e: Exception) {
        val errorMsg = "Failed to send request for $responseCmd: ${e.message}"
        Log.e("JoyMiManager", errorMsg, e)
        // Unregister before failing so no later reply tries to resume this continuation.
        commandContinuations.remove(responseCmd)
        continuation.resumeWithException(e)
    }
}
