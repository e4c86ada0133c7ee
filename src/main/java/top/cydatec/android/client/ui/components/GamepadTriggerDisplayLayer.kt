/*
 * Draws a gamepad image with two trigger gauges laid over it, each placed at a point given as a
 * fraction of the image's measured size. GamepadTriggerDisplayLayer records the image size after
 * layout, scales each raw trigger value from 0..255 down to 0..1, and passes it to a
 * TriggerProgress. TriggerProgress draws a rounded gauge and uses customShape to clip its coloured
 * fill to the dead-zone band. It also slides a marker image to a height derived from the progress
 * and the measured fill height. Sizes reach the gauges through state written in
 * onGloballyPositioned, so the first frame uses zero or default sizes and the positions settle on
 * a later pass.
 */
package top.cydatec.android.client.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

@Composable
fun GamepadTriggerDisplayLayer(
  modifier: Modifier = Modifier,
  @DrawableRes deviceImageId: Int = R.drawable.gamepad_1002_2016_front,
  centerPoint: Pair<Offset, Offset> = Offset.Zero to Offset.Zero,
  triggerName: Pair<String, String> = "LT" to "RT",
  pointValue: Pair<Int, Int> = 0 to 0,
  deadZone: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>> =
    0F..0F to 0F..0F
) {
  // Stays zero until the image is laid out, so on the first frame each gauge offset reduces to
  // minus 21dp and minus 26dp.
  val deviceImageSize = remember { mutableStateOf(IntSize.Zero) }
  // Maps the raw 0..255 trigger value to 0..1; for example, 128 becomes about 0.502.
  val pointValue1 = pointValue.first / 255F
  val pointValue2 = pointValue.second / 255F

  Box(
    modifier = modifier.fillMaxWidth()
  ) {
    Box(
      modifier = Modifier.align(Alignment.Center)
    ) {
      Image(
        painter = painterResource(deviceImageId),
        contentDescription = null,
        modifier = Modifier.onGloballyPositioned {
          deviceImageSize.value = it.size
        }
      )

      TriggerProgress(
        modifier = Modifier.offset {
          // Scales the fractional center point by the image size, then subtracts half of the 42dp
          // by 52dp gauge so the gauge is centred on the point. For example, x 0.25 on an 800px
          // wide image at density 2 gives 200 minus 42, which is 158px.
          IntOffset(
            x = (centerPoint.first.x * deviceImageSize.value.width.toFloat() - 21F * density)
              .roundToInt(),
            y = (centerPoint.first.y * deviceImageSize.value.height.toFloat() - 26F * density)
              .roundToInt(),
          )
        },
        text = triggerName.first,
        progress = pointValue1,
        deadZone = deadZone.first
      )

      TriggerProgress(
        modifier = Modifier.offset {
          IntOffset(
            x = (centerPoint.second.x * deviceImageSize.value.width.toFloat() - 21F * density)
              .roundToInt(),
            y = (centerPoint.second.y * deviceImageSize.value.height.toFloat() - 26F * density)
              .roundToInt(),
          )
        },
        text = triggerName.second,
        progress = pointValue2,
        deadZone = deadZone.second
      )
    }
  }
}

@Composable
fun TriggerProgress(
  modifier: Modifier = Modifier,
  text: String = "",
  progress: Float = 0F,
  deadZone: ClosedFloatingPointRange<Float> = 0F..100F
) {
  // Starts at 60px and is replaced by the measured height of the fill box once it has been laid
  // out.
  val progressHeight = remember { mutableIntStateOf(0x3C) }
  // Dead-zone bounds are read as percentages from 0 to 100 and turned into pixels of the fill
  // height; for example, a start of 10 on a 50px fill gives 5px. Because derivedStateOf reads
  // progressHeight, the value is recomputed when the measured height changes.
  val topSpace = remember(deadZone) {
    derivedStateOf { deadZone.start * (progressHeight.intValue / 100F) }
  }
  val bottomSpace = remember(deadZone) {
    derivedStateOf {
      (100F - deadZone.endInclusive) * (progressHeight.intValue / 100F)
    }
  }
  // Marker distance from the top equals height times one minus progress. Progress 0 puts it at the
  // bottom and 1 at the top; a 50px height with progress 0.4 gives 30px.
  val offset = remember(progress) {
    derivedStateOf {
      val topSpaceHeight = (progressHeight.intValue).toFloat()
      topSpaceHeight - (progressHeight.intValue * progress)
    }
  }

  Box(
    modifier = modifier.size(width = 0x2A.dp, height = 0x34.dp)
  ) {

    Box(
      modifier = Modifier
        .fillMaxSize()
        .border(
          width = 1.dp,
          color = Color.White.copy(0.6f),
          shape = RoundedCornerShape(topStart = 21.dp, topEnd = 21.dp, bottomEnd = 5.dp, bottomStart = 5.dp)
        )
        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 5.dp, bottomStart = 5.dp))
        .background(Color.White.copy(0.5f))
    )

    // The 1dp padding makes the fill 2dp smaller than the 52dp box, and its measured height is
    // what drives progressHeight.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .padding(1.dp)
        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 5.dp, bottomStart = 5.dp))
        .clip(customShape(topSpace.value, bottomSpace.value))
        .border(
          width = 1.dp,
          color = Color(0xFFFF5D6A).copy(0.8f),
          shape = RoundedCornerShape(topStart = 21.dp, topEnd = 21.dp, bottomEnd = 5.dp, bottomStart = 5.dp)
        )
        .onGloballyPositioned {
          progressHeight.intValue = it.size.height
        }
        .background(themeColor.copy(0.9F))
    )
    Text(
      text = text,
      modifier = Modifier.align(Alignment.Center),
      color = Color.White.copy(alpha = 0.5f),
      fontSize = 12.sp
    )

    // The pixel offset is converted with pxToDp and then raised by 7dp.
    Image(
      painter = painterResource(R.drawable.ic_trigger_point),
      contentDescription = null,
      modifier = Modifier
        .align(Alignment.TopCenter)
        .offset(y = offset.value.pxToDp() - 7.dp)
    )
  }
}

@Composable
private fun customShape(
  topSpace: Float,
  bottomSpace: Float
): GenericShape {
  // Keyed on both spaces, so the shape is rebuilt only when the band changes.
  return remember(topSpace, bottomSpace) {
    // The path runs along the band's top edge at topSpace, down the right side to height minus
    // bottomSpace, and then across the bottom.
    GenericShape { size, _ ->
      moveTo(0f, topSpace)
      lineTo(size.width, topSpace)
      lineTo(size.width, size.height - bottomSpace)
      lineTo(0f, size.height - bottomSpace)
      lineTo(0f, 0f)
      close()
    }
  }
}

@Preview
@Composable
fun GamepadTriggerDisplayLayerPreview() {
  // Uses the default zero center points and values, so both gauges sit near the image's top-left
  // corner.
  GamepadTriggerDisplayLayer(
    deviceImageId = R.drawable.gamepad_1002_2016_top
  )
}

@Preview
@Composable
fun TriggerProgressPreview() {
  TriggerProgress(
    text = "LT",
    progress = 0F
  )
}
