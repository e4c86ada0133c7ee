/*
 * Lays out a gamepad picture centred in a ConstraintLayout and places one button for each entry of
 * the UI state's key change list at a fractional spot over that picture. Each config's key goes
 * through JoyMiSDKAdapter.convertToGamepadKey, and the placement is then chosen by the connected
 * device's pid and Xbox flag. After layout, the picture and the buttons write their positions into
 * remembered state. The Canvas reads that state to draw a gray line from each button to the
 * picture's centre, so the lines follow the layout that was already measured. Tapping a button
 * hands its config back through onClickGamepadKey.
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayoutScope
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiConfigUtils
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.MediaKeySettingState

/**
 * Holds the layout scope, the drawable id of the gamepad picture, the state whose keyChangeList
 * decides which buttons appear, and the callback that receives a tapped button's config.
 */
class JoyMiMediaKeySettingConstraintLayoutContent(
    private val scope: ConstraintLayoutScope,
    private val imageId: Int,
    private val uiState: MediaKeySettingState,
    private val onClickGamepadKey: (JoyMiMediaKeyConfig) -> Unit
) {
    /**
     * Must be called inside the ConstraintLayout content lambda that owns scope.
     */
    @Composable
    fun Content() {
        with(scope) {
            // Clears the references and constraints that the scope made on an earlier composition,
            // so that the createRefs calls below start again on each recomposition.
            reset()
            // Takes only the first reference of a fresh batch; it is the anchor that the picture
            // and every button constrain against.
            val anchorRef = createRefs().component1()
            // A destructured batch yields at most sixteen references, so the remaining three keys
            // get their own createRefs call on the next line.
            val (upRef, downRef, leftRef, rightRef, aRef, bRef, xRef, yRef, l1Ref, l2Ref, r1Ref, r2Ref, minusRef, plusRef, l3Ref, r3Ref) = createRefs()
            val (capRef, homeRef, m1Ref) = createRefs()
            // Seeds every known key at Offset.Zero. Because remember keeps only the first value,
            // this map is built again on each composition but used once. Until a button reports
            // its position, its line starts at the origin.
            val keyRefMap: Map<GamepadKey, Offset> = mapOf(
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
                GamepadKey.Y to Offset.Zero
            )
            // Maps each key to the top-left position in the parent that its button last reported.
            // Keys that are not in this map are skipped when drawing.
            val keyRefSaveable = remember { mutableStateOf(keyRefMap) }
            // Position in the parent of the picture's top-left corner, written after each layout.
            val anchorOffsetSaveable = remember { mutableStateOf(Offset.Zero) }
            // Pixel size of the picture. Together with the offset above, it gives the centre that
            // every line ends at.
            val anchorSizeSaveable = remember { mutableStateOf(IntSize.Zero) }
            // Pixels per dp, used below as the stroke width so lines are about 1dp thick; for
            // example, density 2.75 draws 2.75px lines.
            val density = LocalDensity.current.density
            Image(
                painter = painterResource(imageId),
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(anchorRef) { centerTo(parent) }
                    .onGloballyPositioned { coordinates ->
                        anchorOffsetSaveable.value = coordinates.positionInParent()
                        // Both writes happen after layout. Because the Canvas reads these states
                        // inside onDraw, changing them triggers a redraw with the new centre.
                        anchorSizeSaveable.value = coordinates.size
                    }
            )
            // Fills the whole layout so that lines can reach buttons placed anywhere around the
            // picture.
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = {
                    // Connects every changed key to the centre of the gamepad image
                    val anchorCenter = anchorOffsetSaveable.value +
                        Offset(anchorSizeSaveable.value.width / 2f, anchorSizeSaveable.value.height / 2f)
                    uiState.keyChangeList.forEach { config ->
                        val drawKey = JoyMiSDKAdapter.convertToGamepadKey(config.key) ?: return@forEach
                        // positionInParent is the button's top-left corner, so the line ends at
                        // that corner rather than at the button's middle. For example, with the
                        // picture at (100,200) and a size of 400x300, the other end is at
                        // (300,350).
                        val keyOffset = keyRefSaveable.value[drawKey] ?: return@forEach
                        drawLine(Color.Gray, keyOffset, anchorCenter, strokeWidth = density)
                    }
                }
            )
            // Entries whose key cannot be converted get no button and, by the same check in
            // onDraw, no line.
            uiState.keyChangeList.forEach {
                val key = JoyMiSDKAdapter.convertToGamepadKey(it.key) ?: return@forEach
                // Keys whose branch below is empty keep this bare modifier and get no constraints
                // from this when.
                var keyModifier: Modifier = Modifier
                // In this branch, only Up, Down, Left, Right, A and B are placed; every other key
                // shows a button without constraints.
                if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
                    when (key) {
                        GamepadKey.L1 -> { }
                        GamepadKey.L2 -> { }
                        GamepadKey.R1 -> { }
                        GamepadKey.R2 -> { }
                        GamepadKey.L3 -> { }
                        GamepadKey.R3 -> { }
                        GamepadKey.Home -> { }
                        GamepadKey.CAP -> { }
                        GamepadKey.M1 -> { }
                        GamepadKey.Minus -> { }
                        GamepadKey.Plus -> { }
                        GamepadKey.Up -> {
                            keyModifier = keyModifier.constrainAs(upRef) {
                                // With a bias, the button sits at anchorStart + bias ×
                                // (anchorWidth − buttonWidth). For example, with a 400px picture,
                                // a 40px button and a bias of 0.25, its left edge is 90px in and
                                // its centre is 110px in.
                                centerHorizontallyTo(anchorRef, 0.25f)
                                // The vertical bias works the same way on the height. Here 0.35
                                // and 0.65 put Up and Down symmetrically about the middle.
                                centerVerticallyTo(anchorRef, 0.35f)
                            }
                        }
                        GamepadKey.Down -> {
                            keyModifier = keyModifier.constrainAs(downRef) {
                                centerHorizontallyTo(anchorRef, 0.25f)
                                centerVerticallyTo(anchorRef, 0.65f)
                            }
                        }
                        GamepadKey.Left -> {
                            keyModifier = keyModifier.constrainAs(leftRef) {
                                centerHorizontallyTo(anchorRef, 0.15f)
                                centerVerticallyTo(anchorRef, 0.5f)
                            }
                        }
                        GamepadKey.Right -> {
                            keyModifier = keyModifier.constrainAs(rightRef) {
                                centerHorizontallyTo(anchorRef, 0.35f)
                                centerVerticallyTo(anchorRef, 0.5f)
                            }
                        }
                        GamepadKey.A -> {
                            keyModifier = keyModifier.constrainAs(aRef) {
                                centerHorizontallyTo(anchorRef, 0.85f)
                                centerVerticallyTo(anchorRef, 0.4f)
                            }
                        }
                        GamepadKey.B -> {
                            keyModifier = keyModifier.constrainAs(bRef) {
                                centerHorizontallyTo(anchorRef, 0.75f)
                                centerVerticallyTo(anchorRef, 0.6f)
                            }
                        }
                        GamepadKey.X -> { }
                        GamepadKey.Y -> { }
                        else -> { }
                    }
                } else {
                    // Face buttons swap places on the Xbox layout
                    val isXbox = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout ?: false
                    // In this branch, every key in the seed map gets its own reference and
                    // placement.
                    when (key) {
                        GamepadKey.L1 -> {
                            keyModifier = keyModifier.constrainAs(l1Ref) {
                                centerHorizontallyTo(anchorRef, 0.2f)
                                centerVerticallyTo(anchorRef, 0.1f)
                            }
                        }
                        GamepadKey.L2 -> {
                            keyModifier = keyModifier.constrainAs(l2Ref) {
                                centerHorizontallyTo(anchorRef, 0.2f)
                                // A bias of 0 puts L2's top edge on the picture's top edge, above
                                // L1 at 0.1.
                                centerVerticallyTo(anchorRef, 0f)
                            }
                        }
                        GamepadKey.R1 -> {
                            keyModifier = keyModifier.constrainAs(r1Ref) {
                                centerHorizontallyTo(anchorRef, 0.8f)
                                centerVerticallyTo(anchorRef, 0.1f)
                            }
                        }
                        GamepadKey.R2 -> {
                            keyModifier = keyModifier.constrainAs(r2Ref) {
                                centerHorizontallyTo(anchorRef, 0.8f)
                                centerVerticallyTo(anchorRef, 0f)
                            }
                        }
                        GamepadKey.L3 -> {
                            keyModifier = keyModifier.constrainAs(l3Ref) {
                                centerHorizontallyTo(anchorRef, 0.25f)
                                centerVerticallyTo(anchorRef, 0.4f)
                            }
                        }
                        GamepadKey.R3 -> {
                            keyModifier = keyModifier.constrainAs(r3Ref) {
                                centerHorizontallyTo(anchorRef, 0.65f)
                                centerVerticallyTo(anchorRef, 0.7f)
                            }
                        }
                        GamepadKey.Home -> {
                            keyModifier = keyModifier.constrainAs(homeRef) {
                                centerHorizontallyTo(anchorRef, 0.5f)
                                centerVerticallyTo(anchorRef, 0.55f)
                            }
                        }
                        GamepadKey.CAP -> {
                            keyModifier = keyModifier.constrainAs(capRef) {
                                centerHorizontallyTo(anchorRef, 0.4f)
                                centerVerticallyTo(anchorRef, 0.55f)
                            }
                        }
                        GamepadKey.M1 -> {
                            keyModifier = keyModifier.constrainAs(m1Ref) {
                                centerHorizontallyTo(anchorRef, 0.5f)
                                // A bias of 1 puts M1's bottom edge on the picture's bottom edge.
                                centerVerticallyTo(anchorRef, 1f)
                            }
                        }
                        GamepadKey.Minus -> {
                            keyModifier = keyModifier.constrainAs(minusRef) {
                                centerHorizontallyTo(anchorRef, 0.4f)
                                centerVerticallyTo(anchorRef, 0.35f)
                            }
                        }
                        GamepadKey.Plus -> {
                            keyModifier = keyModifier.constrainAs(plusRef) {
                                centerHorizontallyTo(anchorRef, 0.6f)
                                centerVerticallyTo(anchorRef, 0.35f)
                            }
                        }
                        GamepadKey.Up -> {
                            keyModifier = keyModifier.constrainAs(upRef) {
                                centerHorizontallyTo(anchorRef, 0.35f)
                                centerVerticallyTo(anchorRef, 0.6f)
                            }
                        }
                        GamepadKey.Down -> {
                            keyModifier = keyModifier.constrainAs(downRef) {
                                centerHorizontallyTo(anchorRef, 0.35f)
                                centerVerticallyTo(anchorRef, 0.8f)
                            }
                        }
                        GamepadKey.Left -> {
                            keyModifier = keyModifier.constrainAs(leftRef) {
                                centerHorizontallyTo(anchorRef, 0.28f)
                                centerVerticallyTo(anchorRef, 0.7f)
                            }
                        }
                        GamepadKey.Right -> {
                            keyModifier = keyModifier.constrainAs(rightRef) {
                                centerHorizontallyTo(anchorRef, 0.42f)
                                centerVerticallyTo(anchorRef, 0.7f)
                            }
                        }
                        GamepadKey.A -> {
                            keyModifier = keyModifier.constrainAs(aRef) {
                                // On the Xbox layout, A takes B's standard spot and B takes A's,
                                // while X and Y swap the same way. For example, A moves from
                                // (0.85,0.4) to (0.75,0.5).
                                centerHorizontallyTo(anchorRef, if (isXbox) 0.75f else 0.85f)
                                centerVerticallyTo(anchorRef, if (isXbox) 0.5f else 0.4f)
                            }
                        }
                        GamepadKey.B -> {
                            keyModifier = keyModifier.constrainAs(bRef) {
                                centerHorizontallyTo(anchorRef, if (isXbox) 0.85f else 0.75f)
                                centerVerticallyTo(anchorRef, if (isXbox) 0.4f else 0.5f)
                            }
                        }
                        GamepadKey.X -> {
                            keyModifier = keyModifier.constrainAs(xRef) {
                                // X and Y trade spots: on the Xbox layout, X sits at the left of
                                // the cluster (0.65,0.4) and Y sits at the top (0.75,0.3).
                                centerHorizontallyTo(anchorRef, if (isXbox) 0.65f else 0.75f)
                                centerVerticallyTo(anchorRef, if (isXbox) 0.4f else 0.3f)
                            }
                        }
                        GamepadKey.Y -> {
                            keyModifier = keyModifier.constrainAs(yRef) {
                                centerHorizontallyTo(anchorRef, if (isXbox) 0.75f else 0.65f)
                                centerVerticallyTo(anchorRef, if (isXbox) 0.3f else 0.4f)
                            }
                        }
                        else -> { }
                    }
                }
                // The positioned callback writes a new map containing this key's position rather
                // than changing the old one. The state therefore changes and the Canvas redraws,
                // and keys outside the seed map are added here. The button's text comes from
                // JoyMiConfigUtils for this config, and a tap passes back the original config
                // rather than the converted key.
                GamepadKeyButton(
                    modifier = keyModifier.onGloballyPositioned { coordinates ->
                        keyRefSaveable.value = keyRefSaveable.value + (key to coordinates.positionInParent())
                    },
                    key = key,
                    text = JoyMiConfigUtils.getMediaKeyDisplayText(LocalContext.current, it),
                    onClick = { onClickGamepadKey(it) }
                )
            }
        }
    }
}
