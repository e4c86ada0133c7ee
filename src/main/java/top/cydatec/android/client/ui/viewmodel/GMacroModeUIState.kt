/*
 * Immutable UI state whose defaults are mode zero, not USB, not loading and no error.
 */
package top.cydatec.android.client.ui.viewmodel

data class GMacroModeUIState(
    val mode: Int = 0,
    val isUsb: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
