/*
 * Lists the two click behaviours a key can take: normal or rapid fire.
 */
package top.cydatec.android.client.ui.overlay

internal enum class AdvancedClickAction {
    NORMAL,
    RAPID_FIRE,
}
