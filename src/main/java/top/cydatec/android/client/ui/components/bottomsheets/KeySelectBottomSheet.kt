/*
 * Builds the bottom-sheet content for remapping a gamepad key: a title bar, a side-by-side view of
 * the original and current key, and a controller picture with a tappable button for each
 * selectable key. KeySelectContent stacks these pieces in a column. KeyChangeSelect places each
 * key on the controller image with ConstraintLayout offsets and draws it through
 * GamepadKeySelectButton, which picks a background drawable and a label inset per key. The
 * connected device from CommonBluetoothManager is read during composition to append extra disabled
 * keys and to choose between two face-button arrangements.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoyconGhostKeySupport
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.theme.themeColor

/**
 * 选择按键的按钮的内容内间距（按枚举序号区分）
 */
private fun GamepadKey.contentInset(): PaddingValues {
    // The inset is chosen by enum ordinal, not by key name, so it depends on the declaration order
    // of GamepadKey; adding or reordering entries shifts which keys get which padding. Padding
    // inside the centered label box pushes the label away from that side. For example, ordinal 14
    // gets 10dp of start padding and so sits 5dp right of center, while ordinal 15 gets end
    // padding and shifts the same amount left.
    return when (ordinal) {
        10, 11 -> PaddingValues(bottom = 9.dp)
        13 -> PaddingValues(bottom = 11.dp)
        12 -> PaddingValues(top = 7.dp)
        15 -> PaddingValues(end = 10.dp)
        14 -> PaddingValues(start = 10.dp)
        4, 5, 6, 7 -> PaddingValues(bottom = 7.dp)
        // Every ordinal not listed here gets no inset, so its label stays exactly centered on the
        // background image.
        24, 25 -> PaddingValues(bottom = 2.dp)
        else -> PaddingValues()
    }
}

/**
 * 单个按键图标的路由
 */
private fun GamepadKey.backgroundImage(): Int {
    // Maps a key to the background drawable drawn behind its label. Keys are grouped so that
    // several keys share one shape. Keys with no case here, such as Select, Start, C, M2, L4 and
    // R4, fall through to the circle drawable.
    return when (this) {
        GamepadKey.A, GamepadKey.B, GamepadKey.X, GamepadKey.Y -> R.drawable.ic_keychange_key_circle
        GamepadKey.Up -> R.drawable.ic_keychange_key_up
        GamepadKey.Down -> R.drawable.ic_keychange_key_down
        GamepadKey.Left -> R.drawable.ic_keychange_key_left
        GamepadKey.Right -> R.drawable.ic_keychange_key_right
        GamepadKey.L1 -> R.drawable.ic_keychange_key_l1
        GamepadKey.L2 -> R.drawable.ic_keychange_key_l2
        GamepadKey.R1 -> R.drawable.ic_keychange_key_r1
        GamepadKey.R2 -> R.drawable.ic_keychange_key_r2
        GamepadKey.Minus, GamepadKey.Plus, GamepadKey.CAP, GamepadKey.Home, GamepadKey.M1 -> R.drawable.ic_keychange_key_plus
        GamepadKey.L3, GamepadKey.R3 -> R.drawable.ic_keychange_key_joystick
        else -> R.drawable.ic_keychange_key_circle
    }
}

/**
 * 选择按键的内容
 */
@Composable
fun KeyChangeSelect(
    modifier: Modifier = Modifier,
    key: GamepadKey? = GamepadKey.X,
    keyList: List<GamepadKey> = listOf(),
    onClickKey: (GamepadKey) -> Unit = {},
) {
    // The Box stacks its children in order: the stretched sheet background, then the hint text,
    // then the controller layout on top.
    Box(
        modifier = modifier,
    ) {
        // The background is stretched with FillBounds to the full width and bottom-aligned, so it
        // follows the Box size rather than its own aspect ratio.
        Image(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            painter = painterResource(R.drawable.bg_setting_keychange_sheet),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
        )
        Text(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 4.dp),
            text = stringResource(R.string.text_select_button_tip),
            fontSize = 12.sp,
            color = Color(0xFF999999),
        )
        // Centered in the Box and lifted 10dp from the bottom. Every key position inside is
        // measured from the edges of the controller image, not from this layout.
        ConstraintLayout(
            modifier = Modifier
                .padding(bottom = 10.dp)
                .align(Alignment.Center),
        ) {
            // Declares one reference per on-screen slot, 22 in all across the three calls. Keys
            // that map to the same slot later, such as Minus and Select, share one reference.
            val (gamepadRef, l1Ref, l2Ref, r1Ref, r2Ref, l3Ref, r3Ref, m1Ref, m2Ref) = createRefs()
            val (capRef, homeRef, cRef) = createRefs()
            val (minusRef, plusRef, upRef, downRef, leftRef, rightRef, aRef, bRef, xRef, yRef) = createRefs()
            // 当前设备支持但不在 keyList 中的按键，追加显示且不可点击
            val ghostKeys = JoyconGhostKeySupport.ghostKeys(CommonBluetoothManager.currentConnectedDevice)
                .filter { it !in keyList }
            // The set is only used for the per-key membership test below, so ghost status is
            // looked up rather than found by scanning the list.
            val ghostKeySet = ghostKeys.toSet()
            // The caller's keys come first and the ghost keys are appended after them. The filter
            // above keeps any key from being added a second time on the ghost side.
            val keys = keyList + ghostKeys
            // The controller image has a fixed width of 375dp, so the dp offsets below stay
            // aligned with its artwork on any screen width.
            Image(
                modifier = Modifier
                    .width(375.dp)
                    .constrainAs(gamepadRef) {
                        centerHorizontallyTo(parent)
                        top.linkTo(parent.top)
                    },
                painter = painterResource(R.drawable.ic_setting_keychange_gamepad),
                contentDescription = null,
            )
            // Each key becomes one button positioned by its own constraint block. Because the list
            // holds only the keys that are passed in or appended, slots with no matching key stay
            // empty.
            for (gamepadKey in keys) {
                // With no connected device this is false, so the non-Xbox arrangement is used.
                val isXboxByGamepad =
                    CommonBluetoothManager.currentConnectedDevice?.isXboxLayout ?: false
                val isGhost = ghostKeySet.contains(gamepadKey)
                // The face buttons form a diamond around the point 78dp below the top and 78dp in
                // from the end of the image, with 26dp steps. The Xbox flag swaps A with B and X
                // with Y. For example, on Xbox Y is highest (top 52) and A lowest (top 104).
                // Otherwise X is highest and B lowest.
                val keyModifier: Modifier = when (gamepadKey) {
                    GamepadKey.A -> Modifier.constrainAs(aRef) {
                        if (isXboxByGamepad) {
                            top.linkTo(gamepadRef.top, 104.dp)
                            end.linkTo(gamepadRef.end, 78.dp)
                        } else {
                            top.linkTo(gamepadRef.top, 78.dp)
                            end.linkTo(gamepadRef.end, 52.dp)
                        }
                    }
                    GamepadKey.B -> Modifier.constrainAs(bRef) {
                        if (isXboxByGamepad) {
                            top.linkTo(gamepadRef.top, 78.dp)
                            end.linkTo(gamepadRef.end, 52.dp)
                        } else {
                            top.linkTo(gamepadRef.top, 104.dp)
                            end.linkTo(gamepadRef.end, 78.dp)
                        }
                    }
                    GamepadKey.X -> Modifier.constrainAs(xRef) {
                        if (isXboxByGamepad) {
                            top.linkTo(gamepadRef.top, 78.dp)
                            end.linkTo(gamepadRef.end, 104.dp)
                        } else {
                            top.linkTo(gamepadRef.top, 52.dp)
                            end.linkTo(gamepadRef.end, 78.dp)
                        }
                    }
                    GamepadKey.Y -> Modifier.constrainAs(yRef) {
                        if (isXboxByGamepad) {
                            top.linkTo(gamepadRef.top, 52.dp)
                            end.linkTo(gamepadRef.end, 78.dp)
                        } else {
                            top.linkTo(gamepadRef.top, 78.dp)
                            end.linkTo(gamepadRef.end, 104.dp)
                        }
                    }
                    // The D-pad uses the same 26dp diamond around top 144 and start 118: Up at top
                    // 118, Down at top 170, Left at start 92 and Right at start 144.
                    GamepadKey.Up -> Modifier.constrainAs(upRef) {
                        top.linkTo(gamepadRef.top, 118.dp)
                        start.linkTo(gamepadRef.start, 118.dp)
                    }
                    GamepadKey.Down -> Modifier.constrainAs(downRef) {
                        top.linkTo(gamepadRef.top, 170.dp)
                        start.linkTo(gamepadRef.start, 118.dp)
                    }
                    GamepadKey.Left -> Modifier.constrainAs(leftRef) {
                        top.linkTo(gamepadRef.top, 144.dp)
                        start.linkTo(gamepadRef.start, 92.dp)
                    }
                    GamepadKey.Right -> Modifier.constrainAs(rightRef) {
                        top.linkTo(gamepadRef.top, 144.dp)
                        start.linkTo(gamepadRef.start, 144.dp)
                    }
                    GamepadKey.L1 -> Modifier.constrainAs(l1Ref) {
                        top.linkTo(gamepadRef.top, 40.dp)
                        start.linkTo(gamepadRef.start, 30.dp)
                    }
                    // L2 is placed relative to L1, with its bottom 6dp above L1's top. L1 itself
                    // sits 40dp below the top of the image, so L2 always stacks directly above it.
                    // R2 does the same with R1.
                    GamepadKey.L2 -> Modifier.constrainAs(l2Ref) {
                        bottom.linkTo(l1Ref.top, 6.dp)
                        start.linkTo(gamepadRef.start, 30.dp)
                    }
                    GamepadKey.R1 -> Modifier.constrainAs(r1Ref) {
                        top.linkTo(gamepadRef.top, 40.dp)
                        end.linkTo(gamepadRef.end, 30.dp)
                    }
                    GamepadKey.R2 -> Modifier.constrainAs(r2Ref) {
                        bottom.linkTo(r1Ref.top, 6.dp)
                        end.linkTo(gamepadRef.end, 30.dp)
                    }
                    // Select takes the Minus slot and Start takes the Plus slot, so only the key
                    // names differ while the positions match.
                    GamepadKey.Minus, GamepadKey.Select -> Modifier.constrainAs(minusRef) {
                        top.linkTo(gamepadRef.top, 70.dp)
                        start.linkTo(gamepadRef.start, 140.dp)
                    }
                    GamepadKey.Plus, GamepadKey.Start -> Modifier.constrainAs(plusRef) {
                        top.linkTo(gamepadRef.top, 70.dp)
                        end.linkTo(gamepadRef.end, 140.dp)
                    }
                    GamepadKey.CAP -> Modifier.constrainAs(capRef) {
                        top.linkTo(gamepadRef.top, 100.dp)
                        start.linkTo(gamepadRef.start, 150.dp)
                    }
                    // C is the only key centered horizontally on the image instead of being offset
                    // from one edge.
                    GamepadKey.C -> Modifier.constrainAs(cRef) {
                        top.linkTo(gamepadRef.top, 130.dp)
                        centerHorizontallyTo(gamepadRef)
                    }
                    GamepadKey.Home -> Modifier.constrainAs(homeRef) {
                        top.linkTo(gamepadRef.top, 100.dp)
                        end.linkTo(gamepadRef.end, 150.dp)
                    }
                    GamepadKey.R3 -> Modifier.constrainAs(r3Ref) {
                        top.linkTo(gamepadRef.top, 130.dp)
                        end.linkTo(gamepadRef.end, 108.dp)
                    }
                    GamepadKey.L3 -> Modifier.constrainAs(l3Ref) {
                        top.linkTo(gamepadRef.top, 64.dp)
                        start.linkTo(gamepadRef.start, 66.dp)
                    }
                    // M1 and L4 share the lower-left slot, 20dp above the image bottom. M2 and R4
                    // share the mirrored lower-right slot.
                    GamepadKey.M1, GamepadKey.L4 -> Modifier.constrainAs(m1Ref) {
                        bottom.linkTo(gamepadRef.bottom, 20.dp)
                        start.linkTo(gamepadRef.start, 90.dp)
                    }
                    GamepadKey.M2, GamepadKey.R4 -> Modifier.constrainAs(m2Ref) {
                        bottom.linkTo(gamepadRef.bottom, 20.dp)
                        end.linkTo(gamepadRef.end, 90.dp)
                    }
                    else -> Modifier
                }
                // Ghost keys are blocked twice: the button is disabled, which dims it and turns
                // off its clickable, and the callback below checks again before forwarding.
                GamepadKeySelectButton(
                    modifier = keyModifier,
                    key = gamepadKey,
                    enabled = !isGhost,
                    onClick = {
                        if (!isGhost) {
                            onClickKey(gamepadKey)
                        }
                    },
                )
            }
        }
    }
}

/**
 * 原始按键与当前按键的对照
 */
@Composable
fun KeyChangePair(
    modifier: Modifier = Modifier,
    currentKeyPair: Pair<GamepadKey, GamepadKey?>? = null,
) {
    // A null pair hides everything, so the Row renders empty.
    val actual = currentKeyPair
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The original key is always shown when a pair exists. The connector line and the current
        // key are added only when they differ.
        if (actual != null) {
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The original key box uses a grey border. The current key box uses the theme
                // color, which tells the two apart.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(Color(0xFFEEEEEE))
                        .border(2.dp, Color(0xFF717375), RoundedCornerShape(5.dp)),
                ) {
                    GamepadKeyContent(
                        modifier = Modifier.Companion
                            .align(Alignment.Center),
                        key = actual.first,
                        fontSize = 15.sp
                    )
                }
                Spacer(modifier = Modifier.Companion.height(7.dp))
                val color = Color(0xFF666666)
                Text(
                    text = stringResource(R.string.text_original_button),
                    fontSize = 12.sp,
                    color = color,
                )
            }
            // For example, (A, B) shows both boxes with the line between them. (A, A) or (A, null)
            // shows only the original box.
            if (actual.second != null && actual.second != actual.first) {
                Spacer(modifier = Modifier.Companion.width(12.dp))
                // The line is 1.5dp tall and offset 18dp down, so it sits near the vertical middle
                // of the 40dp boxes. Its gradient fades from white at both ends to the theme color
                // at 20% alpha in the center.
                Box(
                    modifier = Modifier
                        .size(width = 41.dp, height = 1.5.dp)
                        .offset(y = 18.dp)
                        .background(
                            brush = Brush.linearGradient(
                                0f to Color.White,
                                0.5f to themeColor.copy(alpha = 0.2f),
                                1f to Color.White,
                            ),
                        ),
                )
                Spacer(modifier = Modifier.Companion.width(12.dp))
                Column(
                    modifier = Modifier,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(Color(0xFFEEEEEE))
                            .border(2.dp, themeColor, RoundedCornerShape(5.dp)),
                    ) {
                        // Inside this branch second is already known to be non-null. The elvis
                        // only satisfies the nullable type, so the A fallback is not reached.
                        GamepadKeyContent(
                            modifier = Modifier.Companion
                                .align(Alignment.Center),
                            key = actual.second ?: GamepadKey.A,
                            color = themeColor,
                            fontSize = 15.sp
                        )
                    }
                    Spacer(modifier = Modifier.Companion.height(7.dp))
                    val color = themeColor
                    Text(
                        text = stringResource(R.string.text_current_button),
                        fontSize = 12.sp,
                        color = color,
                    )
                }
            }
        }
    }
}

/**
 * 选择按键的按钮
 */
@Composable
fun GamepadKeySelectButton(
    modifier: Modifier = Modifier,
    key: GamepadKey = GamepadKey.A,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    // Disabling a button dims the whole button to 45% opacity, including its label, on top of
    // turning off the click.
    Box(modifier = modifier.alpha(if (enabled) 1f else 0.45f)) {
        // Only the background image is clickable, so the tap area and ripple match the drawable's
        // size. The interaction source is remembered so it survives recomposition of this button.
        Image(
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(),
                enabled = enabled,
                onClick = onClick,
            ),
            painter = painterResource(key.backgroundImage()),
            contentDescription = null,
        )
        // The label is centered over the background and then nudged by the per-key inset, so it
        // lines up with the drawable's visible shape rather than its bounds.
        Box(modifier = Modifier.align(Alignment.Center).padding(key.contentInset())) {
            // Labels are always drawn in white, whether the button is enabled or not. Dimming
            // comes only from the alpha on the outer Box.
            GamepadKeyContent(key = key, color = Color.White)
        }
    }
}

/**
 * 选择按键Sheet
 *
 * @param currentKeyPair 原始的按键和当前的按键
 * @param keyList 可供选择的按键
 */
@Composable
fun KeySelectContent(
    modifier: Modifier = Modifier,
    currentKeyPair: Pair<GamepadKey, GamepadKey?>? = null,
    keyList: List<GamepadKey> = listOf(),
    onClickKey: (GamepadKey) -> Unit = {},
    onClickClose: () -> Unit = {},
) {
    // The clip rounds only the top corners by 20dp, and it is applied before the white background
    // so the background takes the rounded shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(Color.White),
    ) {
        // Tapping close only calls onClickClose. Hiding the sheet is left to the caller.
        BottomSheetTitleBar(
            title = stringResource(R.string.text_key_select_title),
            onClose = onClickClose,
        )
        Spacer(modifier = Modifier.Companion.height(35.dp))
        // The pair row is centered horizontally in the column, while the key picker below fills
        // its own width.
        KeyChangePair(
            modifier = Modifier.Companion.align(Alignment.CenterHorizontally),
            currentKeyPair = currentKeyPair,
        )
        Spacer(modifier = Modifier.Companion.height(50.dp))
        // Only the original key from the pair is passed here. Taps on selectable keys go straight
        // to onClickKey.
        KeyChangeSelect(
            modifier = Modifier,
            key = currentKeyPair?.first,
            keyList = keyList,
            onClickKey = onClickKey,
        )
    }
}

/**
 * Preview with a differing pair so both the original and current boxes and the connector line
 * render.
 */
@Preview
@Composable
fun KeySelectBottomSheetPreview() {
    // Both values are remembered so the preview keeps the same instances across recompositions.
    val pair: Pair<GamepadKey, GamepadKey?> = remember { Pair(GamepadKey.A, GamepadKey.B) }
    val list: List<GamepadKey> =
        remember {
            // Eighteen keys covering the face buttons, shoulders, sticks, D-pad and M1/M2. Any
            // ghost keys for a connected device would still be appended, because KeyChangeSelect
            // reads CommonBluetoothManager directly.
            listOf(
                GamepadKey.A,
                GamepadKey.B,
                GamepadKey.X,
                GamepadKey.Y,
                GamepadKey.L1,
                GamepadKey.R1,
                GamepadKey.L2,
                GamepadKey.R2,
                GamepadKey.Minus,
                GamepadKey.Plus,
                GamepadKey.R3,
                GamepadKey.L3,
                GamepadKey.Up,
                GamepadKey.Down,
                GamepadKey.Left,
                GamepadKey.Right,
                GamepadKey.M1,
                GamepadKey.M2,
            )
        }
    // Uses the default no-op callbacks, so taps and close do nothing in the preview.
    KeySelectContent(
        currentKeyPair = pair,
        keyList = list,
    )
}
