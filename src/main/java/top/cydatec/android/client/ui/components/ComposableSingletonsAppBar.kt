/*
 * Holds three fixed composable bodies as values of one object, so each is built once when the
 * object loads and then reused, not rebuilt on each composition; each is wrapped by
 * composableLambdaInstance with a key equal to its name and false, marking it untracked, as none
 * captures outer state.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import top.cydatec.android.client.R

internal object `ComposableSingletons$AppBarKt` {
  val `lambda$321786941`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    321786941,
    false,
  ) @Composable {
    // Back arrow with a null content description, so accessibility services announce nothing for
    // it.
    Icon(Icons.Filled.ArrowBack, contentDescription = null)
  } as Function2<Composer, Int, Unit>
  /**
   * Padding is applied before size, so the 24dp image sits inside a 34dp wide slot with 10dp of
   * space after it.
   */
  val `lambda$-2072100798`: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(
    -2072100798,
    false,
  ) @Composable { _: BoxScope ->
    Image(painterResource(R.drawable.icon_album), null, Modifier.padding(end = 10.dp).size(24.dp))
  } as Function3<BoxScope, Composer, Int, Unit>
  /**
   * Takes a BoxScope but emits nothing, giving an empty box slot.
   */
  val `lambda$-31920719`: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(
    -31920719,
    false,
  ) @Composable { _: BoxScope ->
  } as Function3<BoxScope, Composer, Int, Unit>
}
