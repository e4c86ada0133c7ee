/*
 * Shows a gamepad image centred in a ConstraintLayout, with one key button per displayed turbo key
 * placed around its edges and a line drawn from each button's centre to the image's centre. The
 * Image and each GamepadKeyButton write their measured positions into remembered state. The Canvas
 * reads that state, so the lines follow the layout and are redrawn whenever a position changes.
 * Ghost keys that the connected device supports but that have no turbo entry are added as OFF
 * buttons, drawn with grey lines and disabled. Clicks on the other keys are passed to
 * onClickGamepadKey.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.JoyconGhostKeySupport
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.KeyTurboSettingState

/**
 * Builds the turbo key picker from uiState.keyTurboData.first plus the device's missing ghost
 * keys, and uses imageId as the centre picture.
 */
@Composable
internal fun TurboChangeContentConstraintLayout(
    uiState: KeyTurboSettingState,
    imageId: Int,
    onClickGamepadKey: (GamepadKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every button is anchored to the image's edges with a bias, so the buttons stay in the same
    // places relative to the image at any screen size.
    ConstraintLayout(modifier = modifier) {

        // The refs come from two createRefs calls because destructuring one result only supports a
        // limited number of components, and this layout needs twenty-one refs.
        val (
            image,
            buttonL,
            buttonZL,
            buttonR,
            buttonZR,
            buttonLS,
            buttonRS,
            buttonCapture,
            buttonHome,
            buttonMore,
            buttonR4,
        ) = createRefs()
        val (
            buttonMinus,
            buttonPlus,
            buttonUp,
            buttonDown,
            buttonLeft,
            buttonRight,
            buttonA,
            buttonB,
            buttonX,
            buttonY,
        ) = createRefs()

        val offsetInit = Offset(
            x = 0.0f,
            y = 0.0f
        )

        // Starts each listed key at the origin. Select, Start, L4 and R4 are not in the map, so
        // they get no line until their button reports a position. remember keeps only the map from
        // the first composition.
        val initialKeyOffsets = mapOf(
            GamepadKey.L1 to offsetInit,
            GamepadKey.L2 to offsetInit,
            GamepadKey.R1 to offsetInit,
            GamepadKey.R2 to offsetInit,
            GamepadKey.L3 to offsetInit,
            GamepadKey.R3 to offsetInit,
            GamepadKey.Home to offsetInit,
            GamepadKey.CAP to offsetInit,
            GamepadKey.M1 to offsetInit,
            GamepadKey.Minus to offsetInit,
            GamepadKey.Plus to offsetInit,
            GamepadKey.Up to offsetInit,
            GamepadKey.Down to offsetInit,
            GamepadKey.Left to offsetInit,
            GamepadKey.Right to offsetInit,
            GamepadKey.A to offsetInit,
            GamepadKey.B to offsetInit,
            GamepadKey.X to offsetInit,
            GamepadKey.Y to offsetInit,
        )
        // Maps each key to its button's centre in parent pixels. Each update replaces the whole
        // map so that the State write makes the Canvas redraw.
        val ghostKeyOffsets = remember {
            mutableStateOf(initialKeyOffsets)
        }
        // The image's top-left corner within the layout, written after each layout pass.
        val imageOffset = remember {
            mutableStateOf(
                Offset(
                    x = 0.0f,
                    y = 0.0f
                )
            )
        }
        // Stays IntSize.Zero until the image is first positioned. The Canvas uses this value to
        // skip drawing before then.
        val mainImageSize = remember {
            mutableStateOf(IntSize.Zero)
        }

        // Pixels per dp, used to keep the stroke at 2dp. For example, a density of 3.0 gives a 6
        // px line.
        val pixelDensity = LocalDensity.current.density
        // Ghost keys of the connected device that have no turbo entry yet
        val missingGhostKeys =
            JoyconGhostKeySupport.ghostKeys(CommonBluetoothManager.currentConnectedDevice)
                .filterNot { key -> uiState.keyTurboData.first.any { it.key == key } }
        // A set, so that the grey-line and disabled checks are plain lookups.
        val excludedGhostKeys = missingGhostKeys.toSet()
        // Existing turbo entries come first and missing ghost keys are appended. For example, if
        // the entries are A and B and the ghost keys are A and L4, the list is A, B, L4 with L4
        // set to OFF.
        val ghostDisplayKeys = uiState.keyTurboData.first + missingGhostKeys.map {
            GamepadTurboKey(
                it,
                GamepadTurboKeyState.OFF,
                false
            )
        }

        // The image is linked to all four parent edges with no margin, so it is centred, and the
        // buttons are placed around it.
        Image(
            painter = painterResource(imageId),
            contentDescription = null,
            modifier = Modifier.constrainAs(
                image
            ) {

                top.linkTo(parent.top, 0.dp)
                bottom.linkTo(parent.bottom, 0.dp)
                start.linkTo(parent.start, 0.dp)
                end.linkTo(parent.end, 0.dp)
            }.onGloballyPositioned { coordinates ->
                imageOffset.value = coordinates.positionInParent()
                // The size is in pixels, which matches the units the Canvas draws in.
                mainImageSize.value = coordinates.size
            },
        )
        // The canvas fills the layout, so it draws in the same parent coordinates that
        // positionInParent and boundsInParent report.
        Canvas(
            modifier = Modifier.fillMaxSize(),
        ) {

            // Connect every key button with the gamepad image
            if (mainImageSize.value == IntSize.Zero) return@Canvas
            // For example, an image at (40, 100) with a size of 200 by 300 has its centre at (140,
            // 250).
            val imageCenter = imageOffset.value + Offset(
                x = mainImageSize.value.width / 2.0f,
                y = mainImageSize.value.height / 2.0f
            )
            // Keys with no recorded offset are skipped. Lines for ghost keys are grey and the rest
            // use the accent blue.
            ghostDisplayKeys.forEach { turboKey ->
                val keyOffset = ghostKeyOffsets.value[turboKey.key] ?: return@forEach
                drawLine(
                    color = if (excludedGhostKeys.contains(turboKey.key)) Color.Gray else Color(0, 194, 248),
                    start = keyOffset,
                    end = imageCenter,
                    strokeWidth = 2.0f * pixelDensity,
                )
            }
        }

        // The layout has one ref per button slot, and each key is matched to its slot below.
        for (turboKey in ghostDisplayKeys) {
            // With no connected device, the default face-button order is used.
            val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout ?: false
            val isGhostKey = excludedGhostKeys.contains(turboKey.key)
            val keyModifier: Modifier = when (turboKey.key) {
                // Face buttons sit to the right of the image. In the Xbox layout they run Y, X, B,
                // A from top to bottom; otherwise they run X, Y, A, B.
                GamepadKey.A -> Modifier.constrainAs(buttonA) {
                    start.linkTo(image.end)
                    linkTo(top = image.top, bottom = image.bottom, bias = if (isXboxLayout) 0.8f else 0.6f)
                }

                GamepadKey.B -> Modifier.constrainAs(buttonB) {
                    start.linkTo(image.end)
                    linkTo(top = image.top, bottom = image.bottom, bias = if (isXboxLayout) 0.6f else 0.8f)
                }

                GamepadKey.X -> Modifier.constrainAs(buttonX) {
                    start.linkTo(image.end)
                    linkTo(top = image.top, bottom = image.bottom, bias = if (isXboxLayout) 0.4f else 0.2f)
                }

                GamepadKey.Y -> Modifier.constrainAs(buttonY) {
                    start.linkTo(image.end)
                    linkTo(top = image.top, bottom = image.bottom, bias = if (isXboxLayout) 0.2f else 0.4f)
                }

                // The D-pad sits to the left of the image, running Up 0.2, Left 0.4, Right 0.6 and
                // Down 0.8 down its height.
                GamepadKey.Up -> Modifier.constrainAs(buttonUp) {
                    end.linkTo(image.start)
                    linkTo(top = image.top, bottom = image.bottom, bias = 0.2f)
                }

                GamepadKey.Down -> Modifier.constrainAs(buttonDown) {
                    end.linkTo(image.start)
                    linkTo(top = image.top, bottom = image.bottom, bias = 0.8f)
                }

                GamepadKey.Left -> Modifier.constrainAs(buttonLeft) {
                    end.linkTo(image.start)
                    linkTo(top = image.top, bottom = image.bottom, bias = 0.4f)
                }

                GamepadKey.Right -> Modifier.constrainAs(buttonRight) {
                    end.linkTo(image.start)
                    linkTo(top = image.top, bottom = image.bottom, bias = 0.6f)
                }

                // The shoulder and menu buttons sit above the image, running ZL 0.0, L 0.15, Minus
                // 0.35, Plus 0.65, R 0.85 and ZR 1.0 across its width.
                GamepadKey.L1 -> Modifier.constrainAs(buttonL) {
                    bottom.linkTo(image.top)
                    linkTo(start = image.start, end = image.end, bias = 0.15f)
                }

                GamepadKey.L2 -> Modifier.constrainAs(buttonZL) {
                    bottom.linkTo(image.top)
                    linkTo(start = image.start, end = image.end, bias = 0.0f)
                }

                GamepadKey.R1 -> Modifier.constrainAs(buttonR) {
                    bottom.linkTo(image.top)
                    linkTo(start = image.start, end = image.end, bias = 0.85f)
                }

                GamepadKey.R2 -> Modifier.constrainAs(buttonZR) {
                    bottom.linkTo(image.top)
                    linkTo(start = image.start, end = image.end, bias = 1.0f)
                }

                // Select shares Minus's slot, and Start shares Plus's slot.
                GamepadKey.Minus, GamepadKey.Select -> Modifier.constrainAs(buttonMinus) {
                    bottom.linkTo(image.top)
                    linkTo(start = image.start, end = image.end, bias = 0.35f)
                }

                GamepadKey.Plus, GamepadKey.Start -> Modifier.constrainAs(buttonPlus) {
                    bottom.linkTo(image.top)
                    linkTo(start = image.start, end = image.end, bias = 0.65f)
                }

                // Below the image the order is LS 0.15, Capture 0.35, More 0.5, Home 0.65 and RS
                // 0.85.
                GamepadKey.CAP -> Modifier.constrainAs(buttonCapture) {
                    top.linkTo(image.bottom)
                    linkTo(start = image.start, end = image.end, bias = 0.35f)
                }

                GamepadKey.Home -> Modifier.constrainAs(buttonHome) {
                    top.linkTo(image.bottom)
                    linkTo(start = image.start, end = image.end, bias = 0.65f)
                }

                GamepadKey.M1, GamepadKey.L4 -> Modifier.constrainAs(buttonMore) {
                    top.linkTo(image.bottom)
                    linkTo(start = image.start, end = image.end, bias = 0.5f)
                }

                // L4 takes M1's place and R4 the place beside it.
                GamepadKey.R4 -> Modifier.constrainAs(buttonR4) {
                    // R4 has no horizontal bias. It starts where buttonMore ends, so it moves with
                    // that button.
                    top.linkTo(image.bottom)
                    start.linkTo(buttonMore.end)
                }

                GamepadKey.R3 -> Modifier.constrainAs(buttonRS) {
                    top.linkTo(image.bottom)
                    linkTo(start = image.start, end = image.end, bias = 0.85f)
                }

                GamepadKey.L3 -> Modifier.constrainAs(buttonLS) {
                    top.linkTo(image.bottom)
                    linkTo(start = image.start, end = image.end, bias = 0.15f)
                }

                else -> Modifier
            }
            // Each button reports the centre of its bounds after layout. The map is copied and the
            // copy is written back, which changes the state and redraws the lines.
            GamepadKeyButton(
                modifier = keyModifier.onGloballyPositioned { coordinates ->
                    ghostKeyOffsets.value = ghostKeyOffsets.value.toMutableMap().apply {

                        put(
                            turboKey.key,
                            coordinates.boundsInParent().center
                        )
                    }
                },
                key = turboKey.key,
                turboKeyState = turboKey.state,
                enabled = !isGhostKey,
                onClick = {
                    if (!isGhostKey) {
                        // The click is also guarded here, so a ghost key never reaches
                        // onClickGamepadKey even though its button is disabled.
                        onClickGamepadKey(turboKey.key)
                    }
                },
            )
        }
    }
}
