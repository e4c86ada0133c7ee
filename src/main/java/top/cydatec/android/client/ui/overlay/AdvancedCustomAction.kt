/*
 * Lists the custom actions a key can be set to: map view or cancel skill.
 */
package top.cydatec.android.client.ui.overlay

internal enum class AdvancedCustomAction {
    MAP_VIEW,
    CANCEL_SKILL,
}
