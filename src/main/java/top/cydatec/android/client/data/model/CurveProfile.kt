/*
 * Pairs a display name with two integer offset points, which default to the custom-profile name
 * and zero offsets.
 */
package top.cydatec.android.client.data.model

import androidx.compose.ui.unit.IntOffset
import top.cydatec.android.client.R
import top.cydatec.android.client.utils.UIText

data class CurveProfile(
    val name: UIText = UIText.StringResource(R.string.text_profile_custom),
    val points: Pair<IntOffset, IntOffset> = Pair(IntOffset.Zero, IntOffset.Zero)
)
