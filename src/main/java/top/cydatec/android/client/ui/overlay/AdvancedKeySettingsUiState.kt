/*
 * Holds the advanced settings editor's state for one placed button: which tab is open, the chosen
 * click, stick and custom options, and the range, sensitivity and attribute values.
 */
package top.cydatec.android.client.ui.overlay

/**
 * The default range of 150 and sensitivity of 3 both lie within the ADVANCED_ limits.
 */
internal data class AdvancedKeySettingsUiState(
    val button: PlacedKeyButtonState,
    val isJoystick: Boolean,
    val selectedTab: AdvancedSettingsTab = AdvancedSettingsTab.CLICK,
    val clickAction: AdvancedClickAction = AdvancedClickAction.NORMAL,
    val stickBinding: AdvancedStickBinding = AdvancedStickBinding.LEFT,
    val customAction: AdvancedCustomAction = AdvancedCustomAction.MAP_VIEW,
    val range: Int = 150,
    val sensitivity: Int = 3,
    val attribute: Int = 1,
)
