/*
 * Holds three reusable composable bodies for a custom slider: a white circle that fills its
 * bounds, a thin track, and a 20dp white circular thumb. Each is stored in an object so it is
 * built once and reused, and wrapped untracked under a key equal to its name.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import top.cydatec.android.client.ui.theme.themeColor

internal object `ComposableSingletons$CustomComponetsKt` {
  val `lambda$15395462`: Function2<Composer, Int, Unit> = composableLambdaInstance(
    15395462,
    false,
  ) @Composable {
    // With no size of its own, the box takes the parent's bounds, and clipping before background
    // makes the white fill round.
    Box(
        Modifier.fillMaxSize()
            .clip(shape = CircleShape)
            .background(color = Color.White)
    )
  } as Function2<Composer, Int, Unit>
  val `lambda$-514344545`: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
    -514344545,
    false,
    @Composable { state: SliderState ->
    val colors = SliderDefaults.colors(
        activeTrackColor = themeColor,
        inactiveTrackColor = Color.White.copy(alpha = 0.2f)
    )
    // The 4dp track has no stop indicator, no ticks and zero gap and corner sizes, so the
    // themeColor active part meets the thumb flush, with 20% white alpha for the rest.
    SliderDefaults.Track(
        sliderState = state,
        modifier = Modifier.height(4.dp),
        colors = colors,
        drawStopIndicator = null,
        trackInsideCornerSize = 0.dp,
        thumbTrackGapSize = 0.dp,
        drawTick = { _, _ -> }
    )
  }) as Function3<SliderState, Composer, Int, Unit>
  /**
   * size(20.dp) fixes the constraints first, so the later fillMaxSize cannot grow the thumb past
   * 20dp; state goes unused.
   */
  val `lambda$144721536`: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
    144721536,
    false,
    @Composable { state: SliderState ->
    Box(
        Modifier.size(20.dp)
            .fillMaxSize()
            .clip(shape = CircleShape)
            .background(color = Color.White)
    )
  }) as Function3<SliderState, Composer, Int, Unit>
}
