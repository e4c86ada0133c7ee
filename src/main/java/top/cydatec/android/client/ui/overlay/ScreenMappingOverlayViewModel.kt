/*
 * Holds the overlay's UI state in a StateFlow and fills its key-button list from a fixed set of
 * touch key values, naming each one through GMacroSDKAdapter. Loading runs once during
 * construction and again on retryLoadKeys, while toggleExpanded and collapse change only
 * isExpanded and copy every other field.
 */
package top.cydatec.android.client.ui.overlay

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter

/** Key mapping overlay view model for managing overlay state */
@HiltViewModel
class ScreenMappingOverlayViewModel
    @Inject
    constructor() : ViewModel() {
        // Only this class writes the state, and every update copies the current value, so fields
        // it does not touch carry over.
        private val _uiState = MutableStateFlow(ScreenMappingOverlayUiState())
        val uiState: StateFlow<ScreenMappingOverlayUiState> = _uiState.asStateFlow()

        init {
            // Runs synchronously in the constructor, so uiState already holds the key list when it
            // is first read.
            loadSupportedKeys()
        }

        private fun loadSupportedKeys() {
            // isLoading is set here and cleared at the end of the same synchronous call, so a
            // StateFlow collector may only ever see the final value.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // Touch key bit values
            val defaultKeys =
                listOf(
                    1,
                    2,
                    4,
                    8,
                    4096,
                    32768,
                    8192,
                    65536,
                    1024,
                    2048,
                    16384,
                    131072,
                    512,
                    256,
                    128,
                    64,
                    262144,
                    524288,
                )

            val keyButtons =
                defaultKeys.distinct().mapNotNull { keyValue ->
                    val keyName = GMacroSDKAdapter.convertTouchKeyToString(keyValue)
                    // Values whose name is empty or "UNKNOWN" are dropped, and the remaining
                    // buttons keep the order of the list above.
                    if (keyName != "UNKNOWN" && keyName.isNotEmpty()) {
                        KeyButtonData(keyValue, keyName)
                    } else {
                        null
                    }
                }

            _uiState.value =
                _uiState.value.copy(
                    isLoading = false,
                    keyButtons = keyButtons,
                )
        }

        /** Expand/collapse overlay */
        fun toggleExpanded() {
            _uiState.value = _uiState.value.copy(isExpanded = !_uiState.value.isExpanded)
        }

        /** Collapse overlay */
        fun collapse() {
            _uiState.value = _uiState.value.copy(isExpanded = false)
        }

        /** Reload key list */
        fun retryLoadKeys() {
            loadSupportedKeys()
        }
    }
