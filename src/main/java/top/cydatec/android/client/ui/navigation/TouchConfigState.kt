/*
 * Keeps one pending apply callback, a local-mode flag and a config list in process-wide Compose
 * state, so readers recompose when they change; setApplyCallback sets all three together.
 */
package top.cydatec.android.client.ui.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import top.cydatec.android.client.data.JoyMiTouchConfig

object TouchConfigState {
    private var onApplyCallback: ((List<JoyMiTouchConfig>) -> Unit)? by mutableStateOf(null)
    
    var isLocalMode: Boolean by mutableStateOf(false)
        private set
        
    var localConfigs: List<JoyMiTouchConfig> by mutableStateOf(emptyList())
        private set

    fun setApplyCallback(
        callback: (List<JoyMiTouchConfig>) -> Unit,
        isLocal: Boolean = false,
        configs: List<JoyMiTouchConfig> = emptyList()
    ) {
        onApplyCallback = callback
        isLocalMode = isLocal
        localConfigs = configs
    }

    /**
     * Invokes the callback if one is set, then resets all three fields, so a repeat call without
     * registering again does nothing.
     */
    fun executeApplyCallback(configs: List<JoyMiTouchConfig>) {
        onApplyCallback?.invoke(configs)
        clearCallback()
    }

    fun clearCallback() {
        onApplyCallback = null
        isLocalMode = false
        localConfigs = emptyList()
    }
}
