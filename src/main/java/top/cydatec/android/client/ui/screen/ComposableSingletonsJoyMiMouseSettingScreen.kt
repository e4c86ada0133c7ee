/*
 * Keeps a second set of four composable lambdas with the same four texts. Each one is created once
 * in this object, so callers get the same instance on every recomposition. Two values draw plain
 * Text as Function2, and two are RowScope extensions typed as Function3.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$JoyMiMouseSettingScreenKt` {

  /**
   * tracked = false fits here because none of these blocks capture outside values.
   */
  internal val `lambda$1937917043`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = 1937917043,
    tracked = false,
    block = @Composable {
      Text(
          text = stringResource(R.string.text_notice),
          )
    },
    ) as Function2<Composer, Int, Unit>

  internal val `lambda$-1207217966`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    key = -1207217966,
    tracked = false,
    block = @Composable {
      Text(
          text = stringResource(R.string.text_reset_confirm),
          )
    },
    ) as Function2<Composer, Int, Unit>

  /**
   * This Function3 takes a RowScope receiver, then Composer and change flags, so it can be passed
   * as row content.
   */
  internal val `lambda$381397594`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 381397594,
    tracked = false,
    block = @Composable fun RowScope.() {
      // Only the reset action sets a color (red), so it stands out from the cancel text.
      Text(
          text = stringResource(R.string.action_custom_reset),
          color = Color.Red,
          )
    },
    ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1613905128`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = -1613905128,
    tracked = false,
    block = @Composable fun RowScope.() {
      Text(
          text = stringResource(R.string.text_cancel),
          )
    },
    ) as Function3<RowScope, Composer, Int, Unit>
}
