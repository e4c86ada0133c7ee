/*
 * Disposable-effect cleanup that removes observer from lifecycleOwner's lifecycle when the effect
 * is disposed, so the observer stops receiving lifecycle events.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class GMHomeScreenContentDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
