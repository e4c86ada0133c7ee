/*
 * Draws one on-screen gamepad key as a Compose Layout: a clickable key image with the key's own
 * content centred on it, plus optional overlays for a remapped key, a turbo state and a short text
 * label. The private extension functions on GamepadKey supply per-key drawables, content insets
 * and the overlay shift, and GamepadKeyButton reads them both while emitting children and while
 * placing them. The children are emitted in a fixed order, and the measure policy walks the same
 * conditions to know which measurable is which, so the two sides must change together.
 */
package top.cydatec.android.client.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Padding around the key's own content; because the padded Box is centred on the background, an
 * uneven inset moves the content off centre by half the inset. For example, bottom = 7.dp makes
 * the Box 7dp taller than the content, so the content sits 3.5dp above centre; Left's end = 10.dp,
 * bottom = 4.dp moves it 5dp left and 2dp up.
 */
private fun GamepadKey.contentInset(): PaddingValues {
    return when (this) {
        GamepadKey.A, GamepadKey.B, GamepadKey.X, GamepadKey.Y,
        GamepadKey.L1, GamepadKey.R1, GamepadKey.L2, GamepadKey.R2,
        GamepadKey.L3, GamepadKey.R3, GamepadKey.Minus, GamepadKey.Plus -> {
            PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 7.dp)
        }
        GamepadKey.Left -> PaddingValues(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 4.dp)
        GamepadKey.Right -> PaddingValues(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 4.dp)
        GamepadKey.Up -> PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 14.dp)
        GamepadKey.Down -> PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp)
        else -> PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 7.dp)
    }
}

/**
 * Shift of the overlays from the background's centre in dp, converted per component with
 * dp.roundToPx() during layout. Negative y moves up, so L1's (26, -18) puts the overlays 26dp
 * right of and 18dp above the centre, and all overlays of one key get the same shift.
 */
private fun GamepadKey.changeKeyOffset(): Offset {
    return when (this) {
        GamepadKey.A -> Offset(0f, -25f)
        GamepadKey.B -> Offset(0f, 18f)
        GamepadKey.X, GamepadKey.Y -> Offset(0f, -25f)
        GamepadKey.L1 -> Offset(26f, -18f)
        GamepadKey.R1 -> Offset(-26f, -18f)
        GamepadKey.L2 -> Offset(26f, -12f)
        GamepadKey.R2 -> Offset(-26f, -12f)
        GamepadKey.L3, GamepadKey.R3 -> Offset(0f, -32f)
        GamepadKey.Minus, GamepadKey.Plus -> Offset(0f, -24f)
        GamepadKey.Left -> Offset(-6f, -22f)
        GamepadKey.Right -> Offset(6f, -22f)
        GamepadKey.Up -> Offset(0f, -26f)
        GamepadKey.Down -> Offset(0f, 24f)
        else -> Offset(0f, -25f)
    }
}

/**
 * Drawable for the clickable key itself; the four face buttons share one image, L3 and R3 share
 * the joystick image, and Minus and Plus both use the plus image.
 */
@DrawableRes
private fun GamepadKey.backgroundImage(): Int {
    return when (this) {
        GamepadKey.A, GamepadKey.B, GamepadKey.X, GamepadKey.Y -> R.drawable.ic_gamepad_key_abxy
        GamepadKey.L1 -> R.drawable.ic_gamepad_key_l1
        GamepadKey.R1 -> R.drawable.ic_gamepad_key_r1
        GamepadKey.L2 -> R.drawable.ic_gamepad_key_l2
        GamepadKey.R2 -> R.drawable.ic_gamepad_key_r2
        GamepadKey.L3 -> R.drawable.ic_gamepad_key_joystick
        GamepadKey.R3 -> R.drawable.ic_gamepad_key_joystick
        GamepadKey.Minus -> R.drawable.ic_gamepad_key_plus
        GamepadKey.Plus -> R.drawable.ic_gamepad_key_plus
        GamepadKey.Left -> R.drawable.ic_gamepad_key_left
        GamepadKey.Right -> R.drawable.ic_gamepad_key_right
        GamepadKey.Up -> R.drawable.ic_gamepad_key_up
        GamepadKey.Down -> R.drawable.ic_gamepad_key_down
        else -> R.drawable.ic_gamepad_key_abxy
    }
}

/**
 * Chosen by the key it is called on; GamepadKeyButton calls it on changeKey, so the badge shape
 * follows the remapped key rather than the button's key. Face buttons and stick clicks get the
 * circle, D-pad directions the square.
 */
@DrawableRes
fun GamepadKey.changeKeyBackground(): Int {
    return when (this) {
        GamepadKey.A, GamepadKey.B, GamepadKey.X, GamepadKey.Y,
        GamepadKey.L3, GamepadKey.R3 -> R.drawable.bg_gamepad_changekey_circle
        GamepadKey.L1 -> R.drawable.bg_gamepad_changekey_l1
        GamepadKey.R1 -> R.drawable.bg_gamepad_changekey_r1
        GamepadKey.L2 -> R.drawable.bg_gamepad_changekey_l2
        GamepadKey.R2 -> R.drawable.bg_gamepad_changekey_r2
        GamepadKey.Minus -> R.drawable.bg_gamepad_changekey_plus
        GamepadKey.Plus -> R.drawable.bg_gamepad_changekey_plus
        GamepadKey.Left, GamepadKey.Right, GamepadKey.Up, GamepadKey.Down -> R.drawable.bg_gamepad_changekey_square
        else -> R.drawable.bg_gamepad_changekey_circle
    }
}

/**
 * The changeKey overlay appears only when it differs from key, the turbo badge only when
 * turboKeyState is neither null nor OFF, and the label only when text is non-null and non-empty.
 */
@Composable
fun GamepadKeyButton(
    modifier: Modifier = Modifier,
    key: GamepadKey = GamepadKey.A,
    changeKey: GamepadKey? = null,
    turboKeyState: GamepadTurboKeyState? = null,
    text: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    // The alpha covers every child, so a disabled key fades with its overlays; the remember keys
    // are the values that decide which children exist and where they go, so the policy is rebuilt
    // whenever the set of measurables can change.
    Layout(
        modifier = modifier.alpha(if (enabled) 1f else 0.45f),
        measurePolicy = remember(changeKey, key, turboKeyState, text) {
            // Children in order: key background, key content, then the optional
            // change-key background, change-key content, turbo badge and text label.
            MeasurePolicy { measurables, constraints ->
                val backgroundPlaceable = measurables[0].measure(constraints)
                // The content uses the parent's maximum size without its minimum and is centred on
                // the background, not stretched to it, also where the caller fixes the key's size.
                val contentPlaceable = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))

                // Index of the next optional child; it advances only when that child was emitted,
                // mirroring the if blocks in content. With no changeKey but a turbo state, the
                // turbo badge is measurables[2].
                var nextIndex = 2
                // Badge background and content are measured with unbounded Constraints(), so they
                // keep their natural size instead of being limited by the key.
                val mappingBackgroundPlaceable = changeKey
                    ?.takeIf { it != key }
                    ?.let { measurables[nextIndex++].measure(Constraints()) }

                val mappingKeyPlaceable = changeKey
                    ?.takeIf { it != key }
                    ?.let { measurables[nextIndex++].measure(Constraints()) }

                val turboKeyPlaceable = turboKeyState
                    ?.takeIf { it != GamepadTurboKeyState.OFF }
                    ?.let { measurables[nextIndex++].measure(Constraints()) }

                // The label is capped at 60dp to match widthIn on its Box; its index is read
                // without advancing because the label is always the last child.
                val textPlaceable = text
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { measurables[nextIndex].measure(Constraints(maxWidth = 60.dp.roundToPx())) }

                // The button takes exactly the background's size; overlays are placed relative to
                // it and can reach outside those bounds, since nothing here clips them.
                layout(
                    width = backgroundPlaceable.width,
                    height = backgroundPlaceable.height,
                ) {
                    // Integer centre of the background: for a background 101px wide, centerX is
                    // 50, and a 40px content child is placed at x = 30.
                    val centerX = backgroundPlaceable.width / 2
                    val centerY = backgroundPlaceable.height / 2
                    // The dp shift becomes whole pixels at the current density, e.g. -25dp at
                    // density 2 gives -50px.
                    val offsetX = key.changeKeyOffset().x.dp.roundToPx()
                    val offsetY = key.changeKeyOffset().y.dp.roundToPx()

                    // Children are placed background first, then key content, then overlays, so
                    // later ones are drawn over earlier ones.
                    backgroundPlaceable.placeRelative(0, 0)
                    contentPlaceable.placeRelative(
                        x = centerX - contentPlaceable.width / 2,
                        y = centerY - contentPlaceable.height / 2,
                    )

                    // Each overlay is centred on the shifted point (centerX + offsetX, centerY +
                    // offsetY), so the badge background and the remapped key content share one
                    // centre.
                    mappingBackgroundPlaceable?.placeRelative(
                        x = centerX - mappingBackgroundPlaceable.width / 2 + offsetX,
                        y = centerY - mappingBackgroundPlaceable.height / 2 + offsetY,
                    )
                    mappingKeyPlaceable?.placeRelative(
                        x = centerX - mappingKeyPlaceable.width / 2 + offsetX,
                        y = centerY - mappingKeyPlaceable.height / 2 + offsetY,
                    )
                    // Turbo badge and label use the same point as the remapped key, so when
                    // several overlays are present they are drawn over each other, the label last.
                    turboKeyPlaceable?.placeRelative(
                        x = centerX - turboKeyPlaceable.width / 2 + offsetX,
                        y = centerY - turboKeyPlaceable.height / 2 + offsetY,
                    )
                    textPlaceable?.placeRelative(
                        x = centerX - textPlaceable.width / 2 + offsetX,
                        y = centerY - textPlaceable.height / 2 + offsetY,
                    )
                }
            }
        },
        content = {
            val interactionSource = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(key.backgroundImage()),
                contentDescription = null,
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = ripple(),
                    enabled = enabled,
                    onClick = onClick,
                ),
            )

            Box(modifier = Modifier.padding(key.contentInset())) {
                // This padded Box, not GamepadKeyContent alone, is child 1, so contentInset
                // changes its measured size and therefore where the content lands once centred.
                GamepadKeyContent(key = key)
            }

            if (changeKey != null && changeKey != key) {
                // Same condition as in the measure policy: two children, badge then content, are
                // emitted only for a differing changeKey.
                Image(
                    painter = painterResource(changeKey.changeKeyBackground()),
                    contentDescription = null,
                )
                GamepadKeyContent(
                    key = changeKey,
                    color = Color.White,
                )
            }

            if (turboKeyState != null && turboKeyState != GamepadTurboKeyState.OFF) {
                // The turbo badge is a single child: a rounded Box filled with themeColor holding
                // the text.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(themeColor)
                ) {
                    // OFF cannot reach here because of the enclosing check; its branch keeps this
                    // when exhaustive over the enum.
                    val text = when (turboKeyState) {
                        GamepadTurboKeyState.ON -> stringResource(id = R.string.text_turbo_manual)
                        GamepadTurboKeyState.AUTO -> stringResource(id = R.string.text_turbo_auto)
                        GamepadTurboKeyState.OFF -> ""
                    }
                    Text(
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                        text = text,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp,
                    )
                }
            }

            if (text != null && text.isNotEmpty()) {
                // The label combines widthIn(max = 60.dp), the 60dp measure cap, maxLines = 2 and
                // Ellipsis, so text needing three lines shows two lines ending in an ellipsis.
                Box(
                    modifier = Modifier
                        .widthIn(max = 60.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(themeColor)
                ) {
                    Text(
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                        text = text,
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        },
    )
}

@Preview
@Composable
fun GamepadKeyButtonPreview1() {
    // Plus with X shows the circle badge at Plus's (0, -24) shift.
    GamepadKeyButton(key = GamepadKey.Plus, changeKey = GamepadKey.X)
}

@Preview
@Composable
fun GamepadKeyButtonPreview2() {
    // A with X shows the badge on a face button at (0, -25); with changeKey equal to key no badge
    // would be drawn.
    GamepadKeyButton(key = GamepadKey.A, changeKey = GamepadKey.X)
}

@Preview
@Composable
fun GamepadKeyButtonPreview3() {
    GamepadKeyButton(key = GamepadKey.L3)
}

@Preview
@Composable
fun GamepadKeyButtonPreview4() {
    // Up with R3 shows the circle badge 26dp above the D-pad image.
    GamepadKeyButton(key = GamepadKey.Up, changeKey = GamepadKey.R3)
}

@Preview
@Composable
fun GamepadKeyButtonPreview5() {
    // L2 with Down shows the square badge 26dp right of and 12dp above the centre.
    GamepadKeyButton(key = GamepadKey.L2, changeKey = GamepadKey.Down)
}

@Preview
@Composable
fun GamepadKeyButtonPreview6() {
    // AUTO turbo badge placed at L2's (26, -12) shift.
    GamepadKeyButton(key = GamepadKey.L2, turboKeyState = GamepadTurboKeyState.AUTO)
}

@Preview
@Composable
fun GamepadKeyButtonPreview7() {
    // A text label on Left, placed at (-6, -22) and capped at 60dp wide.
    GamepadKeyButton(key = GamepadKey.Left, text = "Ctrl+Shift+X")
}
