/*
 * Lists the three tabs of the advanced settings editor: click, stick binding and custom.
 */
package top.cydatec.android.client.ui.overlay

internal enum class AdvancedSettingsTab {
    CLICK,
    BIND_STICK,
    CUSTOM,
}
