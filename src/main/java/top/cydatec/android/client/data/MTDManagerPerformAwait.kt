package top.cydatec.android.client.data

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until completed; an exceptional completion rethrows here.
 */
private suspend fun performDeferredAwaitBlock(deferred: CompletableDeferred<MTDResponseFrame>) = deferred.await()
