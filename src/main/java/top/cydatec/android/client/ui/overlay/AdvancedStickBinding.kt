/*
 * Lists the stick, left or right, that a key may be bound to.
 */
package top.cydatec.android.client.ui.overlay

internal enum class AdvancedStickBinding {
    LEFT,
    RIGHT,
}
