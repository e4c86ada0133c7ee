/*
 * Draws a two-thumb Material slider over initRange and prints each selected value as a whole
 * number below its thumb. The caller owns the selection: it passes sliderRange in and gets each
 * adjusted range through onValueChange, and it must feed that range back for the thumbs and labels
 * to move. Before each drag is reported, the start is held at or below maxValue, the end at or
 * above initRange's end minus maxValue, and the two ends at least distance apart. Label positions
 * come from the slider width, which is stored when the slider is measured.
 */
package top.cydatec.android.client.ui.components

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.RangeSlider
import androidx.compose.material.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.ui.theme.themeColor

@SuppressLint("DefaultLocale")
@Composable
fun RangeSliderWithMovingText(
    modifier: Modifier = Modifier,
    distance: Int = 30,
    maxValue: Float = 60f,
    initRange: ClosedFloatingPointRange<Float> = 0f..100f,
    sliderRange: ClosedFloatingPointRange<Float>,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit
) {

    // Usable track width in pixels. It is zero until the first size change, so the first labels
    // sit at the left padding.
    var rowWidth = remember {
        mutableIntStateOf(0)
    }
    // Holds the last reported range so the change handler can tell which thumb moved, by finding
    // the end that stayed equal.
    var range = sliderRange
    BoxWithConstraints(
        modifier = modifier
    ) {

        val density = LocalDensity.current
        // Maps a value to a pixel x as (value / initRange end) × track width + 10dp. For example,
        // 50 of 100 on a 280px track at density 2 gives 140 + 20 = 160px.
        val thumbPosition = remember(density, initRange) {
            { value: Float ->
                // 滑块起点向右偏移 10.dp
                val thumbSize = 10.dp
                val startOfSlider =
                    thumbSize.value * density.density  // 考虑左侧 Thumb 和间隔

                ((value / initRange.endInclusive) * (rowWidth.intValue)
                        + startOfSlider
                        ) // 滑动块有效范围的起始位置
            }
        }


        val sliderColors = SliderDefaults.colors(
            thumbColor = Color.White,
            activeTrackColor = themeColor,
            inactiveTrackColor = Color.White.copy(0.2f)
        )

        RangeSlider(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .onSizeChanged {
                    // 有效宽度为像素宽度减去左右各 10.dp
                    rowWidth.intValue = (it.width - 20.dp.value * density.density).toInt()
                }
                .padding(bottom = 20.dp),
            value = sliderRange,
            onValueChange = {
                var tmpOnPositionChangeRange: ClosedFloatingPointRange<Float> = it
                val currentDiff = tmpOnPositionChangeRange.endInclusive - it.start
                // 左边的移动标签超过最大值
                if (tmpOnPositionChangeRange.start > maxValue && tmpOnPositionChangeRange.endInclusive == range.endInclusive) {
                    tmpOnPositionChangeRange = maxValue..it.endInclusive
                }
                // 右边的移动标签超过最大值
                else if (initRange.endInclusive - tmpOnPositionChangeRange.endInclusive > maxValue
                    && tmpOnPositionChangeRange.start == range.start
                ) {
                    tmpOnPositionChangeRange =
                        it.start..initRange.endInclusive - maxValue
                } else if (
                    currentDiff < distance
                ) {
                    // If the start stayed put, the right thumb moved and the end is pushed out.
                    // For example, 20..60 dragged to 20..40 becomes 20..50.
                    if (tmpOnPositionChangeRange.start == range.start) {
                        tmpOnPositionChangeRange =
                            tmpOnPositionChangeRange.start..(tmpOnPositionChangeRange.start + distance)
                    } else {
                        // Otherwise the left thumb moved and the start is pulled back to distance
                        // below the end.
                        tmpOnPositionChangeRange =
                            (tmpOnPositionChangeRange.endInclusive - distance)..tmpOnPositionChangeRange.endInclusive
                    }
                }

                range = tmpOnPositionChangeRange
                onValueChange(range)
            },
            valueRange = initRange,
            colors = sliderColors
        )
        Text(
            text = String.format("%.0f", sliderRange.start),
            modifier = Modifier
                .width(30.dp)
                .offset(
                    x = with(density) {
                        // Takes off 15dp, half the 30dp label width, so the text centres on the
                        // thumb.
                        thumbPosition(sliderRange.start).toDp()
                    } - 15.dp,
                    y = 36.dp
                ),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            color = Color.White
        )
        Text(
            text = String.format("%.0f", sliderRange.endInclusive),
            modifier = Modifier
                .width(30.dp)
                .offset(
                    x = with(density) {
                        thumbPosition(sliderRange.endInclusive).toDp()
                    } - 15.dp,
                    y = 36.dp
                ),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            color = Color.White
        )
    }
}

@Preview(backgroundColor = 0xFF0000AA, showBackground = true)
@Composable
fun RangeSliderWithMovingTextPreview() {
    val initRange: ClosedFloatingPointRange<Float> = 0f..100f
    val sliderRange: ClosedFloatingPointRange<Float> = 0f..50f

    RangeSliderWithMovingText(
        initRange = initRange,
        sliderRange = sliderRange,
        onValueChange = {}
    )
}
