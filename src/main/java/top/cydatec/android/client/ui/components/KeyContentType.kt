/*
 * Holds content as exactly one of two cases: an image id or a title text.
 */
package top.cydatec.android.client.ui.components

/**
 * Sealed, so a when over it can cover both cases without an else branch.
 */
sealed class KeyContentType {
    data class Image(val imageId: Int) : KeyContentType()
    data class Title(val title: String) : KeyContentType()
}
