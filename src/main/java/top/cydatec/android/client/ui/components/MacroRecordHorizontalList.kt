/*
 * Draws a recorded gamepad macro as a strip of key icons with durations that scrolls sideways,
 * followed by a clickable edit button. MacroRecordHorizontalList walks the list of
 * MacroRecordLinearData and passes each entry to MacroRecordHorizontalListItem, which draws a
 * MacroKey next to a duration number. MacroKey picks its background drawable with backgroundImage
 * and shifts the key label with contentOffset, both chosen from the key and its press or joystick
 * state. No state is kept, so every composition derives the whole display from its arguments.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.ui.viewmodel.MacroRecordLinearData

/**
 * Gives the label shift that follows a joystick direction: 7 on one axis for straight directions,
 * and 5 on each axis for diagonals, a diagonal length of about 7.1. RELEASED, and any state that
 * is not a Joystick state, gives no shift. For example, LEFT_UP gives (-5, -5), which MacroKey
 * applies as dp, moving the label up and to the left.
 */
private fun GamepadKey.contentOffset(state: MacroKeyState) = when (state) {
    is MacroKeyState.Joystick -> when (state.state) {
        JoystickState.UP -> Offset(0f, -7f)
        JoystickState.DOWN -> Offset(0f, 7f)
        JoystickState.LEFT -> Offset(-7f, 0f)
        JoystickState.RIGHT -> Offset(7f, 0f)
        JoystickState.RIGHT_UP -> Offset(5f, -5f)
        JoystickState.RIGHT_DOWN -> Offset(5f, 5f)
        JoystickState.LEFT_UP -> Offset(-5f, -5f)
        JoystickState.LEFT_DOWN -> Offset(-5f, 5f)
        else -> Offset(0f, 0f)
    }

    else -> Offset(0f, 0f)
}

/**
 * Chooses the drawable first by key group, then by state. L1, R1, L2 and R2 each have their own
 * press and release art, the four directions share the square art, L3D and R3D use the joystick
 * art for each direction, and every other key falls back to the circle art. A state of the wrong
 * kind for the group gets the press image, or the joystick center for L3D and R3D.
 */
private fun GamepadKey.backgroundImage(state: MacroKeyState) = when (this) {
    GamepadKey.L1 -> when (state) {
        is MacroKeyState.Normal -> when (state.state) {
            GamepadKeyState.PRESSED -> R.drawable.ic_macro_key_l1_press
            GamepadKeyState.RELEASED -> R.drawable.ic_macro_key_l1_release
        }

        else -> R.drawable.ic_macro_key_l1_press
    }

    GamepadKey.R1 -> when (state) {
        is MacroKeyState.Normal -> when (state.state) {
            GamepadKeyState.PRESSED -> R.drawable.ic_macro_key_r1_press
            GamepadKeyState.RELEASED -> R.drawable.ic_macro_key_r1_release
        }

        else -> R.drawable.ic_macro_key_r1_press
    }

    GamepadKey.L2 -> when (state) {
        is MacroKeyState.Normal -> when (state.state) {
            GamepadKeyState.PRESSED -> R.drawable.ic_macro_key_l2_press
            GamepadKeyState.RELEASED -> R.drawable.ic_macro_key_l2_release
        }

        else -> R.drawable.ic_macro_key_l2_press
    }

    GamepadKey.R2 -> when (state) {
        is MacroKeyState.Normal -> when (state.state) {
            GamepadKeyState.PRESSED -> R.drawable.ic_macro_key_r2_press
            GamepadKeyState.RELEASED -> R.drawable.ic_macro_key_r2_release
        }

        else -> R.drawable.ic_macro_key_r2_press
    }

    GamepadKey.Up,
    GamepadKey.Down,
    GamepadKey.Left,
    GamepadKey.Right, -> when (state) {
        is MacroKeyState.Normal -> when (state.state) {
            GamepadKeyState.PRESSED -> R.drawable.ic_macro_key_square_press
            GamepadKeyState.RELEASED -> R.drawable.ic_macro_key_square_release
        }

        else -> R.drawable.ic_macro_key_square_press
    }

    GamepadKey.L3D,
    GamepadKey.R3D,
    -> when (state) {
        is MacroKeyState.Joystick -> when (state.state) {
            JoystickState.RELEASED -> R.drawable.ic_macro_key_joystick_center

            JoystickState.UP -> R.drawable.ic_macro_key_joystick_up
            JoystickState.DOWN -> R.drawable.ic_macro_key_joystick_down
            JoystickState.LEFT -> R.drawable.ic_macro_key_joystick_left
            JoystickState.RIGHT -> R.drawable.ic_macro_key_joystick_right
            JoystickState.RIGHT_UP -> R.drawable.ic_macro_key_joystick_rightup
            JoystickState.RIGHT_DOWN -> R.drawable.ic_macro_key_joystick_rightdown
            JoystickState.LEFT_UP -> R.drawable.ic_macro_key_joystick_leftup
            JoystickState.LEFT_DOWN -> R.drawable.ic_macro_key_joystick_leftdown
        }

        else -> R.drawable.ic_macro_key_joystick_center
    }

    else -> when (state) {
        is MacroKeyState.Normal -> when (state.state) {
            GamepadKeyState.PRESSED -> R.drawable.ic_macro_key_circle_press
            GamepadKeyState.RELEASED -> R.drawable.ic_macro_key_circle_release
        }

        else -> R.drawable.ic_macro_key_circle_press
    }
}

@Composable
fun MacroRecordHorizontalList(
    modifier: Modifier = Modifier,
    macroRecordLinearList: List<MacroRecordLinearData> = emptyList(),
    onClickEdit: () -> Unit = {},
) {
    // The Box takes its height from the background Image, is clipped to 5dp corners and is tinted
    // with translucent white.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(Color.White.copy(alpha = 0.1f)),
    ) {
        Image(
            painter = painterResource(R.drawable.bg_macro_record_list),
            contentDescription = null,
        )

        // matchParentSize lays this Row over the image without changing the Box's size.
        Row(
            modifier = Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the LazyRow only the width left after the edit button, so the
            // button stays in view while the records scroll.
            LazyRow(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = 10.dp,
                ),
            ) {
                // forEachIndexed is used instead of items() because each item's duration depends
                // on the record after it; an empty list leaves the strip blank beside the edit
                // button.
                macroRecordLinearList.forEachIndexed { index, macroRecordLinearData ->
                    item {
                        // getOrNull returns null for the last record, so the last record always
                        // shows its own duration. Only adjacent records are compared: with
                        // stepIndex values 0, 0, 1 the first shows 0, the second shows its
                        // duration and the third shows its own.
                        val nextMacroRecordLinearData = macroRecordLinearList.getOrNull(index + 1)
                        // Records of the same step show their duration only on the last one
                        MacroRecordHorizontalListItem(
                            record = macroRecordLinearData,
                            duration = when {
                                nextMacroRecordLinearData != null &&
                                        nextMacroRecordLinearData.stepIndex == macroRecordLinearData.stepIndex -> 0L

                                else -> macroRecordLinearData.duration
                            },
                        )
                    }
                }
            }
            // The whole height of this area is clickable and calls onClickEdit. The spacers give
            // 10dp on the outer sides and 5dp between the text and the arrow.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .clickable(onClick = onClickEdit),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = stringResource(R.string.text_edit),
                    color = Color.White,
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.width(5.dp))
                Image(
                    painter = painterResource(R.drawable.ic_macro_right_arrow),
                    contentDescription = null,
                )
                Spacer(modifier = Modifier.width(10.dp))
            }
        }
    }
}

/**
 * duration defaults to the record's own duration. The list passes 0 for records that are not the
 * last of their step, and toString shows that as a plain "0" with no unit.
 */
@Composable
fun MacroRecordHorizontalListItem(
    modifier: Modifier = Modifier,
    record: MacroRecordLinearData,
    duration: Long = record.duration,
) {
    Box(
        modifier = modifier,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // White imageColor tints the background drawable, so the pressed and released art
            // differ only in shape and not in colour.
            MacroKey(
                gamepadKey = record.key,
                state = record.state,
                textColor = Color.White,
                imageColor = Color.White,
            )

            Spacer(modifier = Modifier.width(3.dp))

            Text(
                text = duration.toString(),
                color = Color.White,
                fontSize = 12.sp,
            )

            Spacer(modifier = Modifier.width(3.dp))
        }
    }
}

/**
 * A null imageColor means no ColorFilter, so the drawable keeps its own colours. The label is
 * centred over the background and moved by contentOffset, which is converted from raw floats to
 * dp.
 */
@Composable
fun MacroKey(
    modifier: Modifier = Modifier,
    gamepadKey: GamepadKey,
    state: MacroKeyState,
    textColor: Color = Color.White,
    joystickTextColor: Color = Color(0xFF282525),
    imageColor: Color? = null,
) {
    val contentOffset = gamepadKey.contentOffset(state)
    Box(
        modifier = modifier,
    ) {
        Image(
            painter = painterResource(gamepadKey.backgroundImage(state)),
            contentDescription = null,
            colorFilter = imageColor?.let { ColorFilter.tint(it) },
        )

        GamepadKeyContent(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(
                    x = contentOffset.x.dp,
                    y = contentOffset.y.dp,
                ),
            key = gamepadKey,
            color = when (gamepadKey) {
                // Joystick keys use joystickTextColor, dark by default, and every other key uses
                // textColor.
                GamepadKey.L3D, GamepadKey.R3D -> joystickTextColor
                else -> textColor
            },
            fontSize = 10.sp,
        )
    }
}

/**
 * Preview with a single pressed A record, showing one item before the edit button.
 */
@Preview
@Composable
fun MacroRecordHorizontalListPreview() {
    MacroRecordHorizontalList(
        macroRecordLinearList = listOf(MacroRecordLinearData(GamepadKey.A, MacroKeyState.Normal(GamepadKeyState.PRESSED), 200L, 0L, 0)),
    )
}
