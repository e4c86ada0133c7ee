/*
 * Holds an app's label, package name and bitmap icon as values.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.graphics.ImageBitmap

internal data class InstalledAppInfo(
    val label: String,
    val packageName: String,
    val icon: ImageBitmap
)
