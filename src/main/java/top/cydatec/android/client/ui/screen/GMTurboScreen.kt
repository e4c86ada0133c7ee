/*
 * Builds a white full-screen page for turbo settings of gamepad keys: a background image, then a
 * column that scrolls when its content is too tall, holding a key-selection area and a turbo-speed
 * slider. State flows down from GMKeyTurboSettingState, where keyTurboData pairs a list of per-key
 * entries (first) with the current speed (second). User input flows back up only through the two
 * callbacks, so shown values change only once the caller updates the state. The screen itself
 * keeps no state of its own besides the scroll position.
 */
package top.cydatec.android.client.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.ui.components.CustomSlider
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingContentContainer
import top.cydatec.android.client.ui.viewmodel.GMKeyTurboSettingState

@Composable
fun GMTurboScreen(
    modifier: Modifier = Modifier,
    state: GMKeyTurboSettingState = GMKeyTurboSettingState(),
    @DrawableRes imageId: Int,
    onClickGamepadKey: (GamepadTurboKey) -> Unit = {},
    onChangeTurboSpeed: (Int) -> Unit = {}
) {
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
    ) {
        // Drawn first in the Box, so the column declared after it is layered on top of the image.
        GamepadSettingBackground(imageId = imageId)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The weight gives this column the height left after the outer bottom padding and the
            // 10dp spacer below, and verticalScroll lets its content go past that height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.weight(1f))
                GMTurboChangeContent(
                    modifier = Modifier.fillMaxWidth(),
                    state = state,
                    imageId = imageId,
                    onClickGamepadKey = onClickGamepadKey
                )

                Spacer(Modifier.weight(1f))
                GMTurboSpeedSlider(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    state = state,
                    onChangeTurboSpeed = onChangeTurboSpeed
                )
                Spacer(Modifier.height(20.dp))
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
fun GMTurboChangeContent(
    modifier: Modifier = Modifier,
    state: GMKeyTurboSettingState = GMKeyTurboSettingState(),
    @DrawableRes imageId: Int,
    onClickGamepadKey: (GamepadTurboKey) -> Unit = {}
) {
    GamepadSettingContentContainer(
        modifier = modifier
    ) {
        ConstraintLayout(
            modifier = Modifier.fillMaxSize()
        ) {
            // The layout builder hands back a key, which is matched against the key of each entry
            // in keyTurboData.first; the first match is passed to onClickGamepadKey. If no entry
            // has that key, the click is dropped. The builder's result is invoked at once with the
            // trailing parentheses.
            GMTurboChangeContentConstraintLayout(this, imageId, state) { key ->
                state.keyTurboData.first.find { it.key == key }?.let(onClickGamepadKey)
            }()
        }
    }
}

@Composable
fun GMTurboSpeedSlider(
    modifier: Modifier = Modifier,
    state: GMKeyTurboSettingState = GMKeyTurboSettingState(),
    onChangeTurboSpeed: (Int) -> Unit = {}
) {
    // Caps the row at 300dp so that on wide screens the centred slider does not stretch across the
    // whole width.
    Row(
        modifier = modifier.widthIn(max = 300.dp).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.text_turbo_speed),
            color = Color.White,
            fontSize = 12.sp
        )

        Spacer(Modifier.width(4.dp))

        // Read here during composition, so the format lambda below can use it as a plain string.
        val unit = stringResource(R.string.text_speed_unit)

        // The shown value is the state's speed cut to a whole number. Drag positions are also cut
        // toward zero before reaching the callback, so 3.7 is reported as 3. The bottom text reads
        // the speed from state, not the dragged value, so it only changes after the caller stores
        // the new speed.
        CustomSlider(
            modifier = Modifier.weight(1f),
            value = state.keyTurboData.second.toInt().toFloat(),
            valueRange = state.minSpeed.toFloat().rangeTo(state.maxSpeed.toFloat()),
            steps = state.maxSpeed - state.minSpeed,
            showBottomText = true,
            onValueChange = { onChangeTurboSpeed(it.toInt()) },
            bottomTextFormat = { "${state.keyTurboData.second}$unit" }
        )

    }

}
