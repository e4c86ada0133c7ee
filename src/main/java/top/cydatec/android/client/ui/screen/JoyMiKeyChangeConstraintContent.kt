/*
 * Lays out a gamepad image inside a caller-supplied ConstraintLayout scope and places a
 * GamepadKeyButton for each remapped key beside the image's left or right edge. It then draws a
 * gray line from each button to the image. The image and every button report where they land
 * through onGloballyPositioned into remembered state, and the Canvas reads that state while
 * drawing, so the lines follow the layout once it has been measured. How buttons are placed
 * depends on the connected device: a pid of "2000" places only A, B and the d-pad, while any other
 * device places all keys, with the face buttons reordered for Xbox layouts. Clicking a button
 * hands its key pair back to the caller.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayoutScope

import kotlin.Pair

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.KeySettingState

/**
 * Draws into the given scope rather than owning a layout, so it must be called from inside a
 * ConstraintLayout content block. Each pair in uiState.keyChangeList positions its button by the
 * first key and shows the second key as the change. onClickGamepadKey receives the whole pair.
 */
class JoyMiKeyChangeConstraintContent(
    private val scope: ConstraintLayoutScope,
    private val imageId: Int,
    private val uiState: KeySettingState,
    private val onClickGamepadKey: (pair: Pair<GamepadKey, GamepadKey>) -> Unit,
) {
    /**
     * Builds the image, the line overlay and one button per key pair, in that order, so the Canvas
     * sits above the image and the buttons sit above the Canvas.
     */
    @Composable
    fun Content() {
        // Clears the scope's reference state before the refs are created again, so repeated
        // composition of Content starts from the same state instead of building on earlier
        // references.
        scope.reset()
        with(scope) {
            // The refs are split over two createRefs calls of ten each. Every key handled below
            // gets its own ref, so two different keys never share a set of constraints.
            val (
                img,
                l1Trigger,
                l2Trigger,
                r1Trigger,
                r2Trigger,
                l3,
                r3,
                btnCAP,
                btnHome,
                btnM1
            ) = createRefs()
            // Minus and Plus are bound to btnSelect and btnStart.
            val (
                btnSelect,
                btnStart,
                btnKeyUp,
                btnKeyDown,
                btnKeyLeft,
                btnKeyRight,
                keyA,
                keyB,
                keyX,
                keyY
            ) = createRefs()
            // Holds each key button's position in parent coordinates, starting at Offset.Zero
            // until that button has been laid out. The map is replaced rather than mutated, so
            // every update is a state change the Canvas observes.
            val gamepadPositions = remember {
                mutableStateOf(mapOf(
                    GamepadKey.L1 to Offset.Zero,
                    GamepadKey.L2 to Offset.Zero,
                    GamepadKey.R1 to Offset.Zero,
                    GamepadKey.R2 to Offset.Zero,
                    GamepadKey.L3 to Offset.Zero,
                    GamepadKey.R3 to Offset.Zero,
                    GamepadKey.Home to Offset.Zero,
                    GamepadKey.CAP to Offset.Zero,
                    GamepadKey.M1 to Offset.Zero,
                    GamepadKey.Minus to Offset.Zero,
                    GamepadKey.Plus to Offset.Zero,
                    GamepadKey.Up to Offset.Zero,
                    GamepadKey.Down to Offset.Zero,
                    GamepadKey.Left to Offset.Zero,
                    GamepadKey.Right to Offset.Zero,
                    GamepadKey.A to Offset.Zero,
                    GamepadKey.B to Offset.Zero,
                    GamepadKey.X to Offset.Zero,
                    GamepadKey.Y to Offset.Zero))
            }
            // Image position and pixel size, filled in after the first layout pass; until then the
            // line end point is (0, 0).
            var joyPadOffset by remember { mutableStateOf(Offset.Zero) }
            var joyPadSize by remember { mutableStateOf(IntSize.Zero) }
            // Used as the stroke width, giving a line one dp wide; at density 2.75 the stroke is
            // 2.75 px.
            val density = LocalDensity.current.density
            Image(
                painter = painterResource(id = imageId),
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(img) {
                        // Pins the image to the top and centres it horizontally between the
                        // parent's start and end.
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    }
                    .onGloballyPositioned { coordinates ->
                        joyPadOffset = coordinates.positionInParent()
                        joyPadSize = coordinates.size
                    }
            )
            // Reading the position state inside onDraw means any change to the image or button
            // positions redraws the lines without recomposing.
            Canvas(
                modifier = Modifier
                    .fillMaxSize(),
                onDraw = {
                    // Connects every remapped key button with the centre of the gamepad image
                    val joyPadCenter = joyPadOffset + Offset(joyPadSize.width / 2f, joyPadSize.height / 2f)
                    uiState.keyChangeList.forEach { pair ->
                        val keyPosition = gamepadPositions.value[pair.first] ?: return@forEach
                        // The start point is the button's top-left corner, not its centre.
                        // Example: an image at (100, 0) sized 400 × 300 gives an end point of
                        // (300, 150). Keys missing from the position map are skipped by the return
                        // above.
                        drawLine(color = Color.Gray, start = keyPosition, end = joyPadCenter, strokeWidth = density)
                    }
                }
            )
            // Each pair first picks a modifier that places its button, then renders the button
            // with a position-reporting callback added.
            uiState.keyChangeList.forEach {
                // When no device is connected, the safe call yields null and the else branch runs
                // with isXboxLayout false.
                val modifier = if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
                    // This device only places the face buttons and the d-pad
                    when (it.first) {
                        // Buttons linked with start to img.end sit in a column right of the image.
                        // Buttons linked with end to img.start sit in a column left of it.
                        GamepadKey.A -> {
                            Modifier.constrainAs(keyA) {
                                start.linkTo(img.end)
                                // The bias sets where the button falls within the image's height.
                                // With an image 300 tall and a button 40 tall, the 260 px of free
                                // space at bias 0.7 puts the button's top 182 px below the image
                                // top.
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.7f)
                            }
                        }

                        GamepadKey.B -> {
                            Modifier.constrainAs(keyB) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.8f)
                            }
                        }

                        // The d-pad on the left runs top to bottom as Up 0.5, Left 0.6, Right 0.7
                        // and Down 0.8.
                        GamepadKey.Up -> {
                            Modifier.constrainAs(btnKeyUp) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.5f)
                            }
                        }

                        GamepadKey.Down -> {
                            Modifier.constrainAs(btnKeyDown) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.8f)
                            }
                        }

                        GamepadKey.Left -> {
                            Modifier.constrainAs(btnKeyLeft) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.6f)
                            }
                        }

                        GamepadKey.Right -> {
                            Modifier.constrainAs(btnKeyRight) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.7f)
                            }
                        }

                        else -> {
                            // Keys not listed for this device get no constraints, so
                            // ConstraintLayout places their buttons at its top-left corner.
                            Modifier
                        }
                    }
                } else {
                    // A null device or a null flag both count as a non-Xbox layout.
                    val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout == true
                    when (it.first) {
                        GamepadKey.A -> {
                            Modifier.constrainAs(keyA) {
                                start.linkTo(img.end)
                                // Non-Xbox places A at 0.7 and B at 0.8. Xbox swaps them, giving A
                                // 0.8 and B 0.7.
                                linkTo(top = img.top, bottom = img.bottom, bias = if (isXboxLayout) 0.8f else 0.7f)
                            }
                        }

                        GamepadKey.B -> {
                            Modifier.constrainAs(keyB) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = if (isXboxLayout) 0.7f else 0.8f)
                            }
                        }

                        GamepadKey.Up -> {
                            Modifier.constrainAs(btnKeyUp) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.5f)
                            }
                        }

                        GamepadKey.Down -> {
                            Modifier.constrainAs(btnKeyDown) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.8f)
                            }
                        }

                        GamepadKey.Left -> {
                            Modifier.constrainAs(btnKeyLeft) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.6f)
                            }
                        }

                        GamepadKey.Right -> {
                            Modifier.constrainAs(btnKeyRight) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.7f)
                            }
                        }

                        // On non-Xbox devices X is at 0.5 and Y at 0.6 on the right column. Xbox
                        // swaps them, putting Y above X.
                        GamepadKey.X -> {
                            Modifier.constrainAs(keyX) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = if (isXboxLayout) 0.6f else 0.5f)
                            }
                        }

                        GamepadKey.Y -> {
                            Modifier.constrainAs(keyY) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = if (isXboxLayout) 0.5f else 0.6f)
                            }
                        }

                        // The left column from the top is L2 0.0, L1 0.1, Minus 0.2, CAP 0.3 and
                        // L3 0.4, followed by the d-pad. Every bias on this side is distinct, so
                        // no two left buttons share a row.
                        GamepadKey.L1 -> {
                            Modifier.constrainAs(l1Trigger) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.1f)
                            }
                        }

                        GamepadKey.L2 -> {
                            Modifier.constrainAs(l2Trigger) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.0f)
                            }
                        }

                        // The right column mirrors the left: R2 0.0, R1 0.1, Plus 0.2, Home 0.3
                        // and R3 0.4, followed by the face buttons at 0.5–0.8.
                        GamepadKey.R1 -> {
                            Modifier.constrainAs(r1Trigger) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.1f)
                            }
                        }

                        GamepadKey.R2 -> {
                            Modifier.constrainAs(r2Trigger) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.0f)
                            }
                        }

                        GamepadKey.Minus -> {
                            Modifier.constrainAs(btnSelect) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.2f)
                            }
                        }

                        GamepadKey.Plus -> {
                            Modifier.constrainAs(btnStart) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.2f)
                            }
                        }

                        GamepadKey.CAP -> {
                            Modifier.constrainAs(btnCAP) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.3f)
                            }
                        }

                        GamepadKey.Home -> {
                            Modifier.constrainAs(btnHome) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.3f)
                            }
                        }

                        // M1 has the only bias of 0.9, so it sits lowest on the right, below the
                        // face buttons.
                        GamepadKey.M1 -> {
                            Modifier.constrainAs(btnM1) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.9f)
                            }
                        }

                        GamepadKey.R3 -> {
                            Modifier.constrainAs(r3) {
                                start.linkTo(img.end)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.4f)
                            }
                        }

                        GamepadKey.L3 -> {
                            Modifier.constrainAs(l3) {
                                end.linkTo(img.start)
                                linkTo(top = img.top, bottom = img.bottom, bias = 0.4f)
                            }
                        }

                        else -> {
                            // Same unconstrained fallback as the pid "2000" branch, for any key
                            // not matched above.
                            Modifier
                        }
                    }
                }
                // Each layout pass merges this button's position into a new map under its first
                // key. A button that moves therefore updates the Canvas line, and the click passes
                // back the whole original pair.
                GamepadKeyButton(
                    modifier = modifier.onGloballyPositioned { coordinates ->
                        gamepadPositions.value = gamepadPositions.value + (it.first to coordinates.positionInParent())
                    },
                    key = it.first,
                    changeKey = it.second,
                    onClick = { onClickGamepadKey(it) }
                )
            }
        }
    }
    
}
