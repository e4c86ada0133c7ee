/*
 * Holds one option's label, value, disabled flag and optional icon.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.runtime.Composable

data class SegmentedModel(
    val label: String,
    val value: String,
    val disabled: Boolean? = false,
    val icon: (@Composable () -> Unit)? = null,
)
