/*
 * Keeps one RowScope composable, created once as an untracked object value, that renders the reset
 * action's label text.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R

internal object `ComposableSingletons$GamepadSettingBottomButtonsKt` {
  /**
   * The label is white, 13sp and medium weight, taken from the action_custom_reset string; the
   * RowScope receiver goes unused.
   */
  val `lambda$-1836268363`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -1836268363,
    false,
  ) @Composable { _: RowScope ->
    Text(
        text = stringResource(R.string.action_custom_reset),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
  } as Function3<RowScope, Composer, Int, Unit>
}
