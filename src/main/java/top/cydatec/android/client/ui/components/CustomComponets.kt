/*
 * Provides two theme-colored Compose controls: a switch with only its track visible, and a slider
 * that draws no thumb or track and can print its value as a label under the thumb's position. The
 * slider records its own measured width and the label's width in remembered state. The label's
 * horizontal offset is computed from both on each recomposition, so it is centered correctly only
 * once layout has reported those sizes.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Empty thumbContent and transparent thumb and border colors leave only the track, filled with
 * themeColor when checked and 10% white otherwise.
 */
@Composable
fun CustomSwitch(
    modifier: Modifier = Modifier,
    checked: Boolean = false,
    enabled: Boolean = true,
    onCheckedChange: ((Boolean) -> Unit) = {}
) {
    Switch(
        checked = checked, onCheckedChange = onCheckedChange,
        modifier = modifier, thumbContent = {}, enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.Transparent,
            uncheckedThumbColor = Color.Transparent,
            checkedTrackColor = themeColor,
            uncheckedTrackColor = Color.White.copy(0.1f),
            checkedBorderColor = Color.Transparent,
            uncheckedBorderColor = Color.Transparent
        )
    )
}

/**
 * valueRange must have distinct start and end, since the position mapping divides by their
 * difference.
 */
@Composable
fun CustomSlider(
    modifier: Modifier = Modifier,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    enabled: Boolean = true,
    onValueChange: (Float) -> Unit = {},
    steps: Int = 0,
    showBottomText: Boolean = false,
    fontSize: TextUnit = 13.sp,
    bottomTextColor: Color = Color.White,
    bottomTextFormat: (Float) -> String = { "%.0f".format(it) },
    onValueChangeFinished: (() -> Unit)? = null
) {
    // Usable travel in pixels: the slider width minus 10dp on each side; stays 0 until the first
    // size callback.
    var sliderWidth by remember { mutableFloatStateOf(0f) }
    // Kept in dp (pixel width divided by density) so half of it can be subtracted directly from
    // the dp offset.
    var bottomTextWidth by remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        // Maps a slider value to the thumb's x position in pixels
        val position = remember(density, valueRange) {
            { pos: Float -> ((pos - valueRange.start) / (valueRange.endInclusive - valueRange.start)) * sliderWidth + 10 * density.density }
        }
        // The thumb and track slots draw nothing, so this Slider only handles touch and value
        // changes; the track's empty spacer spans the width the slider is given.
        Slider(
            value = value,
            onValueChange = onValueChange,
            onValueChangeFinished = onValueChangeFinished,
            enabled = enabled,
            valueRange = valueRange,
            steps = steps,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = themeColor,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = Color.White.copy(alpha = 0.2f),
                inactiveTickColor = Color.Transparent
            ),
            thumb = { },
            track = { Spacer(Modifier.fillMaxWidth()) },
            modifier = Modifier.onSizeChanged {
                // Example: a 300px slider at density 2 gives 300 - 40 = 260px, and position adds
                // 20px back, so the range start maps to 20px and the end to 280px.
                sliderWidth = it.width - 20 * density.density
            }
        )
        if (showBottomText) {
            // With the numbers above, value 0.5 in 0..1 maps to 150px, which is 75dp; minus half
            // of a 20dp label gives x = 65dp, while y = 36dp places the label below the slider.
            Text(
                text = bottomTextFormat(value),
                color = bottomTextColor,
                modifier = Modifier
                    .onSizeChanged { bottomTextWidth = it.width / density.density }
                    .offset(
                        x = with(density) { position(value).toDp() } - (bottomTextWidth / 2).dp,
                        y = 36.dp
                    ),
                fontSize = fontSize,
                textAlign = TextAlign.Center
            )
        }
    }
}
