/*
 * Draws a gamepad picture inside a caller's ConstraintLayout scope and places one GamepadKeyButton
 * for each turbo key at fixed dp offsets from that picture. A Canvas draws lines over the layout
 * through DrawTurboLines. Data flows from uiState.keyTurboData.first plus any ghost keys of the
 * connected device that have no entry there. During layout, the picture records its position and
 * size into remembered state, and each button records its own position into a key-to-offset map.
 * The canvas is handed these state holders. Each call resets the scope and recreates its
 * references before constraining anything, then compares the helpers hash to decide whether
 * onHelpersChanged must run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.Dimension
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.JoyconGhostKeySupport
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.KeyTurboSettingState

/**
 * Holds everything one composition pass needs. The scope is shared with the enclosing
 * ConstraintLayout, so calling invoke rebuilds that layout's references and constraints.
 */
class TurboChangeContentLayout(
    private val contentTracker: androidx.compose.runtime.MutableState<Unit>,
    private val scope: androidx.constraintlayout.compose.ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val uiState: KeyTurboSettingState,
    private val imageId: Int,
    private val onClickGamepadKey: (GamepadKey) -> Unit
) {
    /**
     * Being a Composable invoke operator, an instance is called like a composable function; it
     * must run inside the composition of the ConstraintLayout that owns scope.
     */
    @Composable
    operator fun invoke() {
        contentTracker.value = Unit
        val scopeWithLayoutChanges: androidx.constraintlayout.compose.ConstraintLayoutScope = scope
        // The hash is captured before reset so the comparison at the end shows whether building
        // constraints in this pass changed the scope's helpers.
        val helpersHash = scopeWithLayoutChanges.helpersHashCode
        // Reset must come before createRefs, so this pass hands out references again instead of
        // adding to those from the previous pass.
        scopeWithLayoutChanges.reset()
        // Two destructured batches of ten give 20 references: bG for the picture and 19 for the
        // keys handled in the when below.
        val (bG, L1G, L2G, R1G, R2G, L3G, R3G, CapG, HomeG, M1G) = scopeWithLayoutChanges.createRefs()
        val (MinusG, PlusG, BtnUpG, BtnDownG, BtnLeftG, BtnRightG, BtnAG, BtnBG, BtnXG, BtnYG) = scopeWithLayoutChanges.createRefs()
        // Every one of the 19 keys starts at the origin. Because this map is only the initial
        // value of the remembered state, the copy rebuilt on later passes is ignored.
        val initialKeyPositions = mapOf(
            GamepadKey.L1 to Offset(x = 0f, y = 0f),
            GamepadKey.L2 to Offset(x = 0f, y = 0f),
            GamepadKey.R1 to Offset(x = 0f, y = 0f),
            GamepadKey.R2 to Offset(x = 0f, y = 0f),
            GamepadKey.L3 to Offset(x = 0f, y = 0f),
            GamepadKey.R3 to Offset(x = 0f, y = 0f),
            GamepadKey.Home to Offset(x = 0f, y = 0f),
            GamepadKey.CAP to Offset(x = 0f, y = 0f),
            GamepadKey.M1 to Offset(x = 0f, y = 0f),
            GamepadKey.Minus to Offset(x = 0f, y = 0f),
            GamepadKey.Plus to Offset(x = 0f, y = 0f),
            GamepadKey.Up to Offset(x = 0f, y = 0f),
            GamepadKey.Down to Offset(x = 0f, y = 0f),
            GamepadKey.Left to Offset(x = 0f, y = 0f),
            GamepadKey.Right to Offset(x = 0f, y = 0f),
            GamepadKey.A to Offset(x = 0f, y = 0f),
            GamepadKey.B to Offset(x = 0f, y = 0f),
            GamepadKey.X to Offset(x = 0f, y = 0f),
            GamepadKey.Y to Offset(x = 0f, y = 0f)
        )
        // Maps each key to its top-left position in the parent, in pixels. Button layout callbacks
        // fill it and the canvas reads it.
        val imagePosition = remember {
            mutableStateOf(initialKeyPositions)
        }
        // Top-left position of the picture in the parent; stays at the origin until the picture is
        // first placed.
        val imagePosition2 = remember {
            mutableStateOf<Offset>(Offset(x = 0f, y = 0f))
        }
        // Pixel size of the picture; stays IntSize.Zero until the first layout.
        val imageSize = remember {
            mutableStateOf<IntSize>(IntSize.Zero)
        }
        // Pixels per dp, passed to the drawing code.
        val density = LocalDensity.current.density
        val ghostKeys = JoyconGhostKeySupport.ghostKeys(CommonBluetoothManager.currentConnectedDevice)
        // Ghost keys without a turbo entry are appended as disabled buttons
        val missingGhostKeys = ghostKeys
            .filter { key -> uiState.keyTurboData.first.none { turboKey -> turboKey.key == key } }
        // Example: if ghostKeys is [X, Y] and the turbo data already holds X, then
        // missingGhostKeys is [Y] and this set is {Y}. The set answers the per-key contains checks
        // below.
        val deletedKeys = missingGhostKeys.toSet()
        // Real turbo entries keep their order and come first; each missing ghost key follows with
        // state OFF.
        val visibleTurboKeys = uiState.keyTurboData.first + missingGhostKeys.map { key ->
            GamepadTurboKey(
                key = key,
                state = GamepadTurboKeyState.OFF,
                false
            )
        }
        // The picture is the anchor for every button. Linking both start and end to the parent
        // centres it horizontally, and it sits on the parent's bottom edge.
        Image(
            painter = painterResource(id = imageId),
            contentDescription = null,
            modifier = with(scopeWithLayoutChanges) {
                // remember without keys keeps one lambda instance, so constrainAs receives the
                // same constraint block on every pass.
                Modifier.constrainAs(bG, remember {
                    {
                        bottom.linkTo(anchor = parent.bottom)
                        start.linkTo(anchor = parent.start)
                        end.linkTo(anchor = parent.end)
                    }
                })
            }.onGloballyPositioned(remember {
                { coordinates: LayoutCoordinates ->
                    imagePosition2.value = coordinates.positionInParent()
                    imageSize.value = coordinates.size
                }
            })
        )
        // The canvas covers the whole layout. The remember keys are compared with equals, so an
        // equal new visibleTurboKeys list keeps the cached draw lambda. The three state holders
        // are passed as objects rather than values, so they need not be keys.
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = remember(visibleTurboKeys, uiState, density, deletedKeys) {
                {
                    DrawTurboLines(visibleTurboKeys, imagePosition, uiState, imagePosition2, imageSize, density, deletedKeys).invoke(this)
                }
            }
        )
        // Each key gets a modifier that places it relative to bG, plus a layout callback and a
        // click handler.
        visibleTurboKeys.forEach { turboKey ->
            val currentConnectedDevice = CommonBluetoothManager.currentConnectedDevice
            // With no connected device, the non-Xbox geometry is used for A, B, X and Y.
            val isXboxLayout: Boolean = currentConnectedDevice?.isXboxLayout ?: false
            val isGhostKey = deletedKeys.contains(turboKey.key)
            val modifier = with(scopeWithLayoutChanges) {
                // Any key not listed here gets a plain Modifier with no constraints.
                when (turboKey.key) {
                    GamepadKey.L1 ->
                        Modifier.constrainAs(L1G, remember(bG) {
                            {
                                // L1 and L2 share start and size, but L1's bottom margin is 54dp
                                // against 46dp, so L1 sits 8dp higher and the two boxes overlap.
                                // R1 and R2 mirror this on the end side.
                                bottom.linkTo(anchor = bG.bottom, margin = 54.dp)
                                start.linkTo(anchor = bG.start, margin = 13.dp)
                                height = Dimension.value(47.dp)
                                width = Dimension.value(88.dp)
                            }
                        })

                    GamepadKey.L2 -> Modifier.constrainAs(L2G, remember(bG) {
                        {
                            bottom.linkTo(anchor = bG.bottom, margin = 46.dp)
                            start.linkTo(anchor = bG.start, margin = 13.dp)
                            height = Dimension.value(47.dp)
                            width = Dimension.value(88.dp)
                        }
                    })

                    GamepadKey.R1 -> Modifier.constrainAs(R1G, remember(bG) {
                        {
                            bottom.linkTo(anchor = bG.bottom, margin = 54.dp)
                            end.linkTo(anchor = bG.end, margin = 13.dp)
                            height = Dimension.value(47.dp)
                            width = Dimension.value(88.dp)
                        }
                    })

                    GamepadKey.R2 -> Modifier.constrainAs(R2G, remember(bG) {
                        {
                            bottom.linkTo(anchor = bG.bottom, margin = 46.dp)
                            end.linkTo(anchor = bG.end, margin = 13.dp)
                            height = Dimension.value(47.dp)
                            width = Dimension.value(88.dp)
                        }
                    })

                    GamepadKey.L3 -> Modifier.constrainAs(L3G, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 160.dp)
                            // A negative margin on a link to bG.end puts this start 224dp left of
                            // the picture's right edge. With width 192dp, the box ends 32dp inside
                            // that edge.
                            start.linkTo(anchor = bG.end, margin = (-224).dp)
                            height = Dimension.value(224.dp)
                            width = Dimension.value(192.dp)
                        }
                    })

                    GamepadKey.R3 -> Modifier.constrainAs(R3G, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 160.dp)
                            // Linking end to bG.start with margin -224dp puts the right edge 224dp
                            // right of the picture's left edge. With width 192dp, the box spans
                            // 32dp to 224dp from the left edge.
                            end.linkTo(anchor = bG.start, margin = (-224).dp)
                            height = Dimension.value(224.dp)
                            width = Dimension.value(192.dp)
                        }
                    })

                    GamepadKey.M1 -> Modifier.constrainAs(M1G, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 158.dp)
                            end.linkTo(anchor = bG.end, margin = (-247).dp)
                            height = Dimension.value(93.dp)
                            width = Dimension.value(46.dp)
                        }
                    })

                    GamepadKey.Minus -> Modifier.constrainAs(MinusG, remember(bG) {
                        {
                            // Minus and Plus share a top of 232dp and a 32dp size. Their starts,
                            // 134dp and 246dp, put them 112dp apart.
                            top.linkTo(anchor = bG.top, margin = 232.dp)
                            start.linkTo(anchor = bG.start, margin = 134.dp)
                            height = Dimension.value(32.dp)
                            width = Dimension.value(32.dp)
                        }
                    })

                    GamepadKey.Plus -> Modifier.constrainAs(PlusG, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 232.dp)
                            start.linkTo(anchor = bG.start, margin = 246.dp)
                            height = Dimension.value(32.dp)
                            width = Dimension.value(32.dp)
                        }
                    })

                    GamepadKey.CAP -> Modifier.constrainAs(CapG, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 111.dp)
                            start.linkTo(anchor = bG.start, margin = 66.dp)
                            height = Dimension.value(34.dp)
                            width = Dimension.value(34.dp)
                        }
                    })

                    GamepadKey.Home -> Modifier.constrainAs(HomeG, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 111.dp)
                            end.linkTo(anchor = bG.end, margin = (-72).dp)
                            height = Dimension.value(36.dp)
                            width = Dimension.value(36.dp)
                        }
                    })

                    GamepadKey.Up -> Modifier.constrainAs(BtnUpG, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 159.dp)
                            // Centring between bG.start shifted by -67dp and bG.end moves the box
                            // 33.5dp left of the picture's centre line, half its 67dp width.
                            linkTo(start = bG.start, end = bG.end, startMargin = (-67).dp)
                            height = Dimension.value(67.dp)
                            width = Dimension.value(67.dp)
                        }
                    })

                    GamepadKey.Down -> Modifier.constrainAs(BtnDownG, remember(bG) {
                        {
                            // A top of 226dp equals Up's 159dp plus its 67dp height, so Down sits
                            // directly below Up.
                            top.linkTo(anchor = bG.top, margin = 226.dp)
                            linkTo(start = bG.start, end = bG.end, startMargin = (-67).dp)
                            height = Dimension.value(67.dp)
                            width = Dimension.value(67.dp)
                        }
                    })

                    GamepadKey.Left -> Modifier.constrainAs(BtnLeftG, remember(bG) {
                        {
                            // 192dp is about halfway between Up's top (159) and Down's top (226),
                            // so the two side buttons sit level with the gap between them.
                            top.linkTo(anchor = bG.top, margin = 192.dp)
                            end.linkTo(anchor = bG.end)
                            height = Dimension.value(67.dp)
                            width = Dimension.value(67.dp)
                        }
                    })

                    GamepadKey.Right -> Modifier.constrainAs(BtnRightG, remember(bG) {
                        {
                            top.linkTo(anchor = bG.top, margin = 192.dp)
                            start.linkTo(anchor = bG.start, margin = (-67).dp)
                            height = Dimension.value(67.dp)
                            width = Dimension.value(67.dp)
                        }
                    })

                    // isXboxLayout is a remember key, so the constraint block is rebuilt when the
                    // device layout kind changes. In both branches the negative start margin
                    // equals the width, which shifts the centre by half the button width.
                    GamepadKey.A -> Modifier.constrainAs(BtnAG, remember(bG, isXboxLayout) {
                        {
                            if (isXboxLayout) {
                                top.linkTo(anchor = bG.top, margin = 20.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-81).dp)
                                height = Dimension.value(81.dp)
                                width = Dimension.value(81.dp)
                            } else {
                                // Non-Xbox A is a 64dp square placed 19dp below the picture's top;
                                // Xbox A is an 81dp square at 20dp.
                                top.linkTo(anchor = bG.top, margin = 19.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-64).dp)
                                height = Dimension.value(64.dp)
                                width = Dimension.value(64.dp)
                            }
                        }
                    })

                    GamepadKey.B -> Modifier.constrainAs(BtnBG, remember(bG, isXboxLayout) {
                        {
                            if (isXboxLayout) {
                                top.linkTo(anchor = bG.top, margin = 49.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-81).dp)
                                height = Dimension.value(81.dp)
                                width = Dimension.value(81.dp)
                            } else {
                                // In the non-Xbox layout, B and X share a top of 45dp and the same
                                // centring, so their boxes coincide.
                                top.linkTo(anchor = bG.top, margin = 45.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-64).dp)
                                height = Dimension.value(64.dp)
                                width = Dimension.value(64.dp)
                            }
                        }
                    })

                    GamepadKey.X -> Modifier.constrainAs(BtnXG, remember(bG, isXboxLayout) {
                        {
                            if (isXboxLayout) {
                                top.linkTo(anchor = bG.top, margin = 50.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-81).dp)
                                height = Dimension.value(81.dp)
                                width = Dimension.value(81.dp)
                            } else {
                                top.linkTo(anchor = bG.top, margin = 45.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-64).dp)
                                height = Dimension.value(64.dp)
                                width = Dimension.value(64.dp)
                            }
                        }
                    })

                    GamepadKey.Y -> Modifier.constrainAs(BtnYG, remember(bG, isXboxLayout) {
                        {
                            if (isXboxLayout) {
                                top.linkTo(anchor = bG.top, margin = 79.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-81).dp)
                                height = Dimension.value(81.dp)
                                width = Dimension.value(81.dp)
                            } else {
                                // Non-Xbox tops run A 19, B 45, X 45, Y 71; Xbox tops run 20, 49,
                                // 50, 79.
                                top.linkTo(anchor = bG.top, margin = 71.dp)
                                linkTo(start = bG.start, end = bG.end, startMargin = (-64).dp)
                                height = Dimension.value(64.dp)
                                width = Dimension.value(64.dp)
                            }
                        }
                    })

                    else -> Modifier
                }
            }
            // Each callback stores a new map instead of mutating the old one. Map plus pair
            // replaces the entry, so L1 moving from (0,0) to (40,120) leaves one L1 entry at
            // (40,120). Keys from the else branch are recorded too.
            val modifier2 = modifier.onGloballyPositioned(remember(turboKey) {
                { coordinates: LayoutCoordinates ->
                    imagePosition.value = imagePosition.value + (turboKey.key to coordinates.positionInParent())
                }
            })
            val gamepadKey = turboKey.key
            val state = turboKey.state
            val enabled = !isGhostKey
            // Ghost keys get a handler that does nothing, and the button is also disabled. The
            // three remember keys rebuild the handler when any of them changes.
            val onButtonClick: () -> Unit = remember(isGhostKey, onClickGamepadKey, turboKey) {
                {
                    if (!isGhostKey) {
                        onClickGamepadKey(turboKey.key)
                    }
                }
            }
            GamepadKeyButton(
                modifier = modifier2,
                key = gamepadKey,
                turboKeyState = state,
                enabled = enabled,
                onClick = onButtonClick
            )
        }
        // Only when building the constraints changed the helpers hash is onHelpersChanged
        // scheduled, to run after this composition is applied.
        if (scopeWithLayoutChanges.helpersHashCode != helpersHash) {
            SideEffect(effect = onHelpersChanged)
        }
    }
}
