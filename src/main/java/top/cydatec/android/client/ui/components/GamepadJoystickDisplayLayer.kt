/*
 * Shows a gamepad image with a round joystick indicator laid over it, at a point given as
 * fractions of the image's width and height. GamepadJoystickDisplayLayer measures the drawn image
 * into shared state and uses that size to place a 62 dp JoyStickDisplay. It also turns its
 * dead-zone range into the inner and outer percentages that JoyStickDisplay expects.
 * JoyStickDisplay draws the dead-zone ring, then a line and dot from the centre to the stick
 * position, scaled from a 0 to 255 range.
 */
package top.cydatec.android.client.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

@Composable
fun GamepadJoystickDisplayLayer(
    modifier: Modifier = Modifier,
    @DrawableRes deviceImageId: Int = R.drawable.gamepad_1002_2016_front,
    centerPoint: Offset = Offset.Zero,
    pointValue: IntOffset = IntOffset(128, 128),
    deadZone: ClosedFloatingPointRange<Float> = 0f..0f,
) {
    // Measured image size in pixels. It stays zero until the first layout, so until then the
    // joystick is offset only by minus half its own size.
    val imageSize = remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Wraps only the image, so the joystick offset counts from the image's top-left corner,
        // while the outer box centres the pair across the full width.
        Box(
            modifier = Modifier.align(Alignment.Center),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(deviceImageId),
                contentDescription = null,
                modifier = Modifier.onGloballyPositioned {
                    // The offset lambda reads this during placement, so the joystick moves once
                    // the real size arrives.
                    imageSize.value = it.size
                }
            )
            val joystickSize = 62
            // The outer value is 100 minus the range end, and JoyStickDisplay subtracts it from
            // 100 again, so the ring spans start to endInclusive percent of the radius.
            JoyStickDisplay(
                modifier = Modifier
                    .size(joystickSize.dp)
                    .offset {
                        // Centre the joystick on the point scaled to the image size
                        val half = joystickSize / 2
                        // Example at density 2: centerPoint (0.25, 0.5) on a 400x200 px image
                        // gives (100 - 62, 100 - 62) = (38, 38).
                        IntOffset(
                            (centerPoint.x * imageSize.value.width - density * half).roundToInt(),
                            (centerPoint.y * imageSize.value.height - half * density).roundToInt()
                        )
                    },
                pointValue = pointValue,
                deadZoneInner = deadZone.start.toInt(),
                deadZoneOuter = 100 - deadZone.endInclusive.toInt()
            )
        }
    }
}

@Composable
fun JoyStickDisplay(
    modifier: Modifier = Modifier,
    pointValue: IntOffset = IntOffset(128, 128),
    deadZoneInner: Int = 10,
    deadZoneOuter: Int = 10,
) {
    // The circular clip cuts off any drawing outside the disc, such as a point near a corner at
    // values close to 255.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.8f), CircleShape)
            .background(Color.White.copy(alpha = 0.2f)),
        contentAlignment = Alignment.TopStart
    ) {
        // Example with a 100 px canvas and inner and outer both 10: the ring edges fall at 5 and
        // 45 px. A stroke of width 40 centred on radius 25 fills that band. Both axes scale by
        // width, which equals height for the square size set above, so (128, 128) lands at about
        // 50.2 px, just past the centre.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(1.dp),
            onDraw = {
                val deadInner = deadZoneInner * size.width / 2f / 100f
                val deadOuter = (100 - deadZoneOuter) * size.width / 2f / 100f
                val point = Offset(
                    pointValue.x * size.width / 255f,
                    pointValue.y * size.width / 255f
                )
                drawCircle(
                    color = themeColor.copy(alpha = 0.8f),
                    radius = (deadInner + deadOuter) / 2,
                    style = Stroke(width = deadOuter - deadInner)
                )
                drawLine(
                    color = Color.White,
                    start = Offset(size.width / 2f, size.height / 2f),
                    end = point,
                    strokeWidth = 1.dp.toPx()
                )
                drawCircle(
                    color = Color.White,
                    radius = 2.5.dp.toPx(),
                    center = point
                )
            }
        )
    }
}

/**
 * With the defaults, the indicator sits at the image's top-left corner, with the stick centred and
 * a zero-width dead-zone ring.
 */
@Preview
@Composable
fun GamepadJoystickDisplayLayerPreview() {
    GamepadJoystickDisplayLayer(
        deviceImageId = R.drawable.gamepad_1002_2016_front
    )
}
