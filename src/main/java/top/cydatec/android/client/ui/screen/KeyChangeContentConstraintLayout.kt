/*
 * Lays out a remapping screen for the connected controller inside a ConstraintLayout whose scope
 * is passed in, with the class itself acting as the layout's composable content. Each invoke
 * resets that scope and creates references. It centers the controller image and composes a button
 * for every mapping in uiState plus every unmapped ghost key, anchored above, below or beside the
 * image. Positions flow back through onGloballyPositioned: the image stores its center and pixel
 * size, and each button writes its own center into a remembered map. The Canvas reads that state
 * during drawing, so it redraws as positions arrive. Clicks from enabled buttons go to
 * onClickGamepadKey.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayoutScope
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoyconGhostKeySupport
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.KeySettingState

/**
 * Content lambda for a ConstraintLayout. It draws the controller image, one button per mapped key
 * and per unmapped ghost key, and a line from each button to the nearer side of the image.
 */
internal class KeyChangeContentConstraintLayout (
    private val scope: ConstraintLayoutScope,
    private val uiState: KeySettingState,
    private val imageId: Int,
    private val onClickGamepadKey: (gamepadKey: GamepadKey) -> Unit
) : (@Composable () -> Unit){
    /**
     * Runs on every composition of the layout content: first it resets the scope and creates
     * references, then it composes the image, the Canvas and the buttons, in that order. Children
     * draw in composition order, so lines sit above the image and buttons sit above the lines.
     */
    @Composable
    override fun invoke() {
        // Clears the references and constraint tasks left in the shared scope by an earlier
        // composition, so the createRefs calls below produce the same set each time instead of
        // adding to the old one.
        scope.reset()
        with(scope) {
            // Twenty-two references come from three createRefs calls. Each reference is
            // constrained only by its branch in the button loop, so keys sharing a branch (Minus
            // and Select, Plus and Start, M1 and L4, M2 and R4) share one reference and one
            // position.
            val (controllerImage,l1,l2,r1,r2,l3,r3,m1,m2) = scope.createRefs()
            val (cap,nintendoHOME,c) = scope.createRefs()
            val (minus,plus,up,down,left,right,keyA,keyB,keyX,keyY) = scope.createRefs()

            // Holds each button's center in the layout's coordinates (the Canvas's own) and survives
            // recomposition. Each button's onGloballyPositioned replaces the whole map with a new
            // copy, so the state sees a new value and the Canvas redraws. C, M1 and M2 are not
            // preset, so they get no line until their button has been positioned.
            val keyCenterMap = remember {
                // A preset key keeps Offset.Zero until its button is positioned, so before then
                // its line starts at the layout's top-left corner.
                mutableStateOf(
                    mapOf(
                        GamepadKey.L1 to Offset.Zero,
                        GamepadKey.L2 to Offset.Zero,
                        GamepadKey.R1 to Offset.Zero,
                        GamepadKey.R2 to Offset.Zero,
                        GamepadKey.L3 to Offset.Zero,
                        GamepadKey.R3 to Offset.Zero,
                        GamepadKey.Home to Offset.Zero,
                        GamepadKey.CAP to Offset.Zero,
                        GamepadKey.Minus to Offset.Zero,
                        GamepadKey.Plus to Offset.Zero,
                        GamepadKey.Up to Offset.Zero,
                        GamepadKey.Down to Offset.Zero,
                        GamepadKey.Left to Offset.Zero,
                        GamepadKey.Right to Offset.Zero,
                        GamepadKey.A to Offset.Zero,
                        GamepadKey.B to Offset.Zero,
                        GamepadKey.X to Offset.Zero,
                        GamepadKey.Y to Offset.Zero,
                    )
                )
            }

            // Both values are written only by the image's onGloballyPositioned and read only
            // inside the Canvas draw block.
            val controllerCenter = remember { mutableStateOf(Offset.Zero)}
            val imageSize = remember { mutableStateOf(IntSize.Zero) }
            // Used as the stroke width in pixels, which makes each line one dp wide; at density
            // 2.75 a line is 2.75 px.
            val density = LocalDensity.current.density
            // Depends on whichever device CommonBluetoothManager reports as connected when this
            // composition runs.
            val ghost = JoyconGhostKeySupport.ghostKeys(CommonBluetoothManager.currentConnectedDevice)
            // Ghost keys that have no mapping yet are shown disabled, without a target key
            val ghostKeys = ghost.filter { ghostKey ->
                uiState.keyChangeList.none { it.first == ghostKey }
            }
            // A set gives quick membership checks in both the Canvas and the button loop.
            val ghostToHide = ghostKeys.toSet()

            // Mapped pairs come first and ghost keys follow with a null target. This order is the
            // order lines are drawn and buttons are composed.
            val drawData = uiState.keyChangeList + ghostKeys.map { it to null }
            Image(
                painter = painterResource(id = imageId), contentDescription = null,
                modifier = Modifier
                    .constrainAs(controllerImage) {
                        // Linking all four sides to the parent centers the image in the layout,
                        // and the buttons below are placed around its bounds.
                        this.top.linkTo(parent.top)
                        this.start.linkTo(parent.start)
                        this.end.linkTo(parent.end)
                        this.bottom.linkTo(parent.bottom)
                        this.centerVerticallyTo(parent)
                        this.centerHorizontallyTo(parent)
                    }
                    .onGloballyPositioned { coordinates ->
                        controllerCenter.value = coordinates.boundsInParent().center
                        // Size is in pixels; the center comes from parent bounds, the same space
                        // used for the key centers.
                        imageSize.value = coordinates.size
                    }
            )

            // Fills the layout so its drawing space matches the parent bounds that the image and
            // buttons report their centers in.
            Canvas(
                modifier = Modifier
                    .fillMaxSize(),
                onDraw = {
                    drawData.forEach { data ->
                        if (data.first in ghostToHide) return@forEach
                        // Keys with no entry in the map, such as C, M1 or M2 before their buttons
                        // report a position, are skipped instead of drawn.
                        val start = keyCenterMap.value[data.first] ?: return@forEach

                        // Lines run from the key to the nearer side of the controller image
                        val imageLeft = controllerCenter.value.x - imageSize.value.width / 2f
                        // Example: with the image center at x = 500 and a width of 400, the edges
                        // are 300 and 700. A key centered at x = 120 lies at or left of the
                        // center, so its line ends at (300, y), and the line stays horizontal.
                        val imageRight = controllerCenter.value.x + imageSize.value.width / 2f
                        val end = Offset(
                            x = if (start.x <= controllerCenter.value.x) imageLeft else imageRight,
                            y = start.y
                        )

                        // Only the line of uiState.selectedKey is fully opaque; every other line
                        // uses alpha 0.3.
                        drawLine(
                            color = Color.White.copy(alpha = if (data.first == uiState.selectedKey) 1f else .3f),
                            start = start,
                            end = end,
                            strokeWidth = density
                        )
                    }
                }
            )

            // isNintendoLayout is read from the device's isXboxLayout for every entry, and it is
            // false when no device is connected.
            drawData.forEach { data ->
                val isNintendoLayout =
                    CommonBluetoothManager.currentConnectedDevice?.isXboxLayout ?: false

                // A ghost key's button is disabled and gets no target key. Its onClick also checks
                // the flag, so the callback is never called for it.
                val isGhostKey = data.first in ghostToHide

                // centerHorizontallyTo with a bias slides the button between the image's start and
                // end edges. Example: with an image 400 px wide and a 60 px button, bias 0.15 puts
                // the button's start 0.15 × 340 = 51 px from the image's start, bias 0 lines up
                // the starts, and bias 1 lines up the ends. Keys handled by the else branch get no
                // constraints.
                GamepadKeyButton(modifier = when (data.first) {
                    GamepadKey.L1 -> Modifier.constrainAs(l1) {
                        this.bottom.linkTo(controllerImage.top)
                        this.centerHorizontallyTo(controllerImage, 0.15f)
                    }
                    GamepadKey.L2 -> Modifier.constrainAs(l2) {
                        this.bottom.linkTo(controllerImage.top)
                        this.centerHorizontallyTo(controllerImage, 0f)
                    }

                    GamepadKey.R1 -> Modifier.constrainAs(r1) {
                        this.bottom.linkTo(controllerImage.top)
                        this.centerHorizontallyTo(controllerImage, 0.85f)
                    }
                    GamepadKey.R2 -> Modifier.constrainAs(r2) {
                        this.bottom.linkTo(controllerImage.top)
                        this.centerHorizontallyTo(controllerImage, 1f)
                    }

                    GamepadKey.L3 -> Modifier.constrainAs(l3) {
                        this.top.linkTo(controllerImage.bottom)
                        this.centerHorizontallyTo(controllerImage, 0.15f)
                    }
                    GamepadKey.R3 -> Modifier.constrainAs(r3) {
                        this.top.linkTo(controllerImage.bottom)
                        this.centerHorizontallyTo(controllerImage, 0.85f)
                    }

                    // Home, CAP and C sit in the row below the image with L3 and R3. CAP and C
                    // both use bias 0.35, so if both are present they land on the same spot.
                    GamepadKey.Home -> Modifier.constrainAs(nintendoHOME) {
                        this.top.linkTo(controllerImage.bottom)
                        this.centerHorizontallyTo(controllerImage, 0.65f)
                    }
                    GamepadKey.CAP -> Modifier.constrainAs(cap) {
                        this.top.linkTo(controllerImage.bottom)
                        this.centerHorizontallyTo(controllerImage, 0.35f)
                    }
                    GamepadKey.C -> Modifier.constrainAs(c) {
                        this.top.linkTo(controllerImage.bottom)
                        this.centerHorizontallyTo(controllerImage, 0.35f)
                    }
                    // Minus, Plus, L1, L2, R1 and R2 form the row above the image, spread by bias
                    // from 0 (L2) to 1 (R2).
                    GamepadKey.Minus, GamepadKey.Select -> Modifier.constrainAs(minus) {
                        this.bottom.linkTo(controllerImage.top)
                        this.centerHorizontallyTo(controllerImage, 0.35f)
                    }

                    GamepadKey.Plus, GamepadKey.Start -> Modifier.constrainAs(plus) {
                        this.bottom.linkTo(controllerImage.top)
                        this.centerHorizontallyTo(controllerImage, 0.65f)
                    }
                    // M1 and M2 are anchored to the L3 and R3 buttons rather than to the image: M1
                    // sits just right of L3 and M2 just left of R3, each centered on that button's
                    // height.
                    GamepadKey.M1, GamepadKey.L4 -> Modifier.constrainAs(m1) {
                        this.centerVerticallyTo(l3)
                        this.start.linkTo(l3.end)
                    }
                    GamepadKey.M2, GamepadKey.R4 -> Modifier.constrainAs(m2) {
                        this.centerVerticallyTo(r3)
                        this.end.linkTo(r3.start)
                    }
                    // Direction keys form a column left of the image, from top to bottom by
                    // vertical bias: Up 0, Left 0.33, Right 0.67, Down 1.
                    GamepadKey.Up -> Modifier.constrainAs(up) {
                        this.end.linkTo(controllerImage.start)
                        this.centerVerticallyTo(controllerImage, 0f)
                    }
                    GamepadKey.Down -> Modifier.constrainAs(down) {
                        this.end.linkTo(controllerImage.start)
                        this.centerVerticallyTo(controllerImage, 1f)
                    }
                    GamepadKey.Left -> Modifier.constrainAs(left) {
                        this.end.linkTo(controllerImage.start)
                        this.centerVerticallyTo(controllerImage, 0.33f)
                    }
                    GamepadKey.Right -> Modifier.constrainAs(right) {
                        this.end.linkTo(controllerImage.start)
                        this.centerVerticallyTo(controllerImage, 0.67f)
                    }
                    // A, B, X and Y swap heights with isNintendoLayout.
                    GamepadKey.A -> Modifier.constrainAs(keyA) {
                        this.start.linkTo(controllerImage.end)
                        // Face keys form a column right of the image. When isNintendoLayout is
                        // true, top to bottom is Y, X, B, A; when it is false, the order is X, Y,
                        // A, B.
                        this.centerVerticallyTo(controllerImage, if (isNintendoLayout) 1f else 0.67f)
                    }
                    GamepadKey.B -> Modifier.constrainAs(keyB) {
                        this.start.linkTo(controllerImage.end)
                        this.centerVerticallyTo(controllerImage, if (isNintendoLayout) 0.67f else 1f)
                    }
                    GamepadKey.X -> Modifier.constrainAs(keyX) {
                        this.start.linkTo(controllerImage.end)
                        this.centerVerticallyTo(controllerImage, if (isNintendoLayout) 0.33f else 0f)
                    }
                    GamepadKey.Y -> Modifier.constrainAs(keyY) {
                        this.start.linkTo(controllerImage.end)
                        this.centerVerticallyTo(controllerImage, if (isNintendoLayout) 0f else 0.33f)
                    }

                    else -> Modifier
                }
                    .onGloballyPositioned { coordinates ->
                        keyCenterMap.value = keyCenterMap.value.toMutableMap().apply { this[data.first] = coordinates.boundsInParent().center }.toMap()
                    }, key = data.first, changeKey = data.second, enabled = !isGhostKey,
                    onClick = {
                        if (!isGhostKey) onClickGamepadKey(data.first)
                    })
            }
        }
    }

}
