/*
 * Builds a bottom-sheet color chooser in Compose from a hue wheel and red, green and blue sliders
 * that all edit one color. ColorPickerContent holds the pending color and passes it out only when
 * confirm is pressed; close and cancel drop it. ColorPicker keeps its own HsvColor state, and
 * every wheel or slider edit writes that state first and then reports the new Color upward, which
 * comes back in as currentColor. ColorSlider draws a white-to-channel gradient under a Material
 * slider whose own tracks are transparent, and shows the channel as a 0–255 number.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.godaddy.android.colorpicker.HsvColor
import com.godaddy.android.colorpicker.harmony.ColorHarmonyMode
import com.godaddy.android.colorpicker.harmony.HarmonyColorPicker
import top.cydatec.android.client.R

@Composable
fun ColorPickerContent(
    modifier: Modifier = Modifier,
    currentColor: Color = Color.Red,
    onClickConfirm: (Color) -> Unit = {},
    onClickClose: () -> Unit = {}
) {
    // Remembered without a key, so currentColor is read only on first composition; a different
    // currentColor passed later is ignored while this sheet stays composed.
    val selectColor = remember { mutableStateOf(currentColor) }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color.White)
            .padding(bottom = 20.dp)
            .navigationBarsPadding()
    ) {
        // The title bar's close action and the cancel button both call onClickClose, so neither
        // reports a color.
        BottomSheetTitleBar(title = stringResource(R.string.text_color), onClose = onClickClose)

        Spacer(modifier = Modifier.height(35.dp))

        // Each edit lands in selectColor and is passed straight back as currentColor, which
        // rebuilds ColorPicker's keyed state from that same value.
        ColorPicker(
            currentColor = selectColor.value,
            onColorChanged = { selectColor.value = it }
        )

        Spacer(modifier = Modifier.height(45.dp))

        // The lambda reads selectColor.value when clicked, not when composed, so confirm always
        // sends the latest edit; keying on onClickConfirm keeps one lambda instance until the
        // callback changes.
        BottomSheetConfirmCancelButtons(
            onConfirm = remember(onClickConfirm) { { onClickConfirm(selectColor.value) } },
            onCancel = onClickClose
        )
    }
}

@Composable
fun ColorPicker(
    modifier: Modifier = Modifier,
    currentColor: Color = Color.Red,
    onColorChanged: (Color) -> Unit = {}
) {
    // Keyed on currentColor, so any new color from the caller replaces the local HSV state with a
    // fresh conversion of it.
    val state = remember(currentColor) { mutableStateOf(HsvColor.from(currentColor)) }
    Column(
        modifier = modifier
            .padding(horizontal = 50.dp)
    ) {
        HarmonyColorPicker(
            modifier = Modifier
                .height(250.dp),
            harmonyMode = ColorHarmonyMode.NONE,
            color = state.value,
            showBrightnessBar = false,
            onColorChanged = remember(state, onColorChanged) { {
                // State is updated before the callback so the reported Color is the one just
                // picked.
                state.value = it
                onColorChanged(state.value.toColor())
            } }
        )

        // The slider shows the red channel of the current color as a 0..1 float, read back from
        // the HSV state via toColor().
        ColorSlider(
            text = "R",
            color = Color.Red,
            value = state.value.toColor().red,
            onValueChanged = remember(state, onColorChanged) { {
                // Red is replaced through copy while green, blue and alpha come from the current
                // state; for example (1, 0, 0) dragged to 0.5 becomes (0.5, 0, 0), shown as 127.
                state.value = HsvColor.from(state.value.toColor().copy(red = it))
                onColorChanged(state.value.toColor())
            } }
        )
        // Same update path as the red slider, changing only the green channel.
        ColorSlider(
            text = "G",
            color = Color.Green,
            value = state.value.toColor().green,
            onValueChanged = remember(state, onColorChanged) { {
                state.value = HsvColor.from(state.value.toColor().copy(green = it))
                onColorChanged(state.value.toColor())
            } }
        )
        // Same update path as the red slider, changing only the blue channel.
        ColorSlider(
            text = "B",
            color = Color.Blue,
            value = state.value.toColor().blue,
            onValueChanged = remember(state, onColorChanged) { {
                state.value = HsvColor.from(state.value.toColor().copy(blue = it))
                onColorChanged(state.value.toColor())
            } }
        )
    }
}

@Composable
fun ColorSlider(
    modifier: Modifier = Modifier,
    text: String = "",
    color: Color = Color.Red,
    value: Float = 0f,
    onValueChanged: (Float) -> Unit = {}
) {
    // Runs from white at the left to the channel color at the right, matching the 0..1 slider
    // range.
    val brush = Brush.horizontalGradient(
        colors = listOf(Color.White, color)
    )
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            modifier = Modifier,
            text = text,
            color = Color(0xFF333333),
            fontSize = 13.sp
        )
        // weight(1f) gives the slider all width left over after the label and the fixed 44dp value
        // box.
        Box(
            modifier = Modifier
                .weight(1f)
        ) {
            // Drawn before the slider so it sits behind it; the 5dp side padding keeps the bar's
            // ends inside the row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 5.dp)
                    .height(5.dp)
                    .clip(CircleShape)
                    .background(brush)
                    .align(Alignment.Center)
            )
            // The track is drawn by the gradient box above, so the slider's own tracks stay transparent
            Slider(
                modifier = Modifier,
                value = value,
                onValueChange = onValueChanged,
                valueRange = 0f..1f,
                thumb = {
                    Box(
                        modifier = Modifier
                            .size(15.dp)
                            .border(
                                width = 2.dp,
                                color = color,
                                shape = CircleShape
                            )
                            .clip(CircleShape)
                            .background(Color.White)
                            .align(Alignment.Center)
                    )
                },
                colors = SliderDefaults.colors(
                    activeTrackColor = Color.Transparent,
                    inactiveTrackColor = Color.Transparent,
                )
            )
        }
        Box(
            modifier = Modifier
                .size(
                    width = 44.dp,
                    height = 22.dp
                )
                .border(
                    width = 1.dp,
                    color = Color(0xFFCCCCCC),
                    shape = RoundedCornerShape(5.dp)
                )
        ) {
            // toInt truncates rather than rounds: 1.0 shows 255, 0.5 shows 127 (127.5 cut down).
            Text(
                modifier = Modifier
                    .align(Alignment.Center),
                text = (value * 255).toInt().toString(),
                color = Color(0xFF333333),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@ThemePreviews
@Composable
fun ColorPickerContentPreview() {
    // Uses all defaults, so the sheet opens with red selected and no-op callbacks.
    ColorPickerContent()
}

@ThemePreviews
@Composable
fun ColorSliderPreview() {
    // With the default value of 0, the thumb sits at the white end and the box shows 0.
    ColorSlider(text = "R")
}
