package top.cydatec.android.client.ui.overlay

/** Key mapping overlay UI state */
data class ScreenMappingOverlayUiState(
    val isLoading: Boolean = false,
    val isExpanded: Boolean = true,
    val keyButtons: List<KeyButtonData> = emptyList(),
    val error: String? = null,
)
