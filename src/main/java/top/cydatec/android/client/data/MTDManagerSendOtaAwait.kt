package top.cydatec.android.client.data

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends for the OTA response; an exceptional completion rethrows here.
 */
private suspend fun sendOTADeferredAwaitBlock(deferred: CompletableDeferred<MTDOTAResponse>) = deferred.await()
