/*
 * Builds the content of a ConstraintLayout: a controller image, grey bracket lines drawn on a
 * full-size Canvas, and one GamepadKeyButton per entry of uiState.keyChangeList. The image's
 * onGloballyPositioned callback stores its root offset and size in remembered state, and the
 * Canvas reads that state while drawing, so the lines follow the image once it has been laid out.
 * Each entry is converted to a GamepadKey and skipped when that gives null. It is then placed by
 * one of two when tables: one for devices whose pid is "2000", one for all others, with some
 * margins switched by isXboxLayout. Clicks pass the entry to onClickGamepadKey, and each button
 * records its root position in keyPositions.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.HidKeyboardKey
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.KeyboardSettingState

// Content of the keyboard setting ConstraintLayout: controller image, bracket lines and one button per mapped key
@Composable
fun ConstraintLayoutScope.ConstraintLayoutContent(
    imageId: Int,
    uiState: KeyboardSettingState,
    onClickGamepadKey: (JoyMiKeyboardConfig) -> Unit
) {
    // References for images and gamepad keys
    val (topControlsRef) = createRefs()

    // Gamepad key references
    val (
        dpadUpRef, dpadDownRef, dpadLeftRef, dpadRightRef,
        actionARef, actionBRef, actionXRef, actionYRef,
        l1Ref, l2Ref, r1Ref, r2Ref,
        minusRef, plusRef, l3Ref, r3Ref
    ) = createRefs()
    // Destructuring createRefs yields at most 16 references, so the last three keys need this
    // second call; every key gets a reference whether or not uiState lists it.
    val (capRef, homeRef, m1Ref) = createRefs()

    // State to store gamepad key positions
    val initialKeyPositions = mapOf(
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
    // remember keeps the map across recompositions, so initialKeyPositions, rebuilt on every
    // composition, only seeds it the first time; all nineteen keys start at Offset.Zero until
    // their button is laid out.
    val keyPositions = remember {
        // Updates replace the whole map with a new one, since the state only notices a newly
        // assigned value.
        mutableStateOf(initialKeyPositions)
    }

    // State to store top controls position and size
    val topControlsPosition = remember { mutableStateOf(Offset.Zero) }
    // Both values stay zero until the image's first layout, so the first frame draws every bracket
    // starting at x = 0. The write in onGloballyPositioned then makes the Canvas redraw with the
    // measured values.
    val topControlsSize = remember { mutableStateOf(IntSize.Zero) }
    // Pixels per dp, used so each bracket stroke is 1dp wide: at density 3.0 the stroke is 3 px.
    val currentDensity = androidx.compose.ui.platform.LocalDensity.current.density

    // Image with constraints
    Image(
        painter = androidx.compose.ui.res.painterResource(id = imageId),
        contentDescription = null, // decorative image
        modifier = androidx.compose.ui.Modifier.constrainAs(topControlsRef) {
            // No constraints
        }.onGloballyPositioned { coordinates ->
            // Store the position and size of top controls image
            topControlsPosition.value = coordinates.localToRoot(Offset.Zero)
            // The offset is taken relative to the root rather than to the ConstraintLayout.
            // Because the Canvas reads these states inside its draw block, a change here re-runs
            // drawing.
            topControlsSize.value = coordinates.size
        }
    )

    // Canvas for drawing digital key bracket lines
    androidx.compose.foundation.Canvas(
        modifier = androidx.compose.ui.Modifier.fillMaxSize()
    ) {
        val yOffset = topControlsPosition.value.y
        // The Canvas fills the layout, so the vertical fractions scale with the canvas rather than
        // with the image.
        val canvasHeight = this.size.height
        val canvasWidth = this.size.width

        // Draw line for key 1
        this.drawLine(
            color = Color(0xCCCCCCCC),
            start = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.062f,
                canvasHeight * 0.38f + yOffset
            ),
            end = Offset(canvasWidth * 0.36f, canvasHeight * 0.38f + yOffset),
            strokeWidth = 1f * currentDensity
        )

        // Draw line for key 2
        this.drawLine(
            color = Color(0xCCCCCCCC),
            start = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.07f,
                canvasHeight * 0.42f + yOffset
            ),
            end = Offset(canvasWidth * 0.37f, canvasHeight * 0.42f + yOffset),
            strokeWidth = 1f * currentDensity
        )

        // Draw line for key 3
        this.drawLine(
            color = Color(0xCCCCCCCC),
            start = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.84f,
                canvasHeight * 0.41f + yOffset
            ),
            end = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.98f,
                canvasHeight * 0.41f + yOffset
            ),
            strokeWidth = 1f * currentDensity
        )

        // Draw line for key 4
        this.drawLine(
            color = Color(0xCCCCCCCC),
            start = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.798f,
                canvasHeight * 0.55f + yOffset
            ),
            end = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.92f,
                canvasHeight * 0.55f + yOffset
            ),
            strokeWidth = 1f * currentDensity
        )

        // Draw line for key 5
        this.drawLine(
            color = Color(0xCCCCCCCC),
            start = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.798f,
                canvasHeight * 0.55f + yOffset
            ),
            end = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.92f,
                canvasHeight * 0.55f + yOffset
            ),
            strokeWidth = 1f * currentDensity
        )

        // Draw line for key 6
        this.drawLine(
            color = Color(0xCCCCCCCC),
            start = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.50f,
                canvasHeight * 0.78f + yOffset
            ),
            end = Offset(
                topControlsPosition.value.x + topControlsSize.value.width * 0.78f,
                canvasHeight * 0.78f + yOffset
            ),
            strokeWidth = 1f * currentDensity
        )
    }

    // Generate gamepad button for each key
    uiState.keyChangeList.forEach { keyChange ->
        val gamepadKey = top.cydatec.android.client.data.adapters.JoyMiSDKAdapter.convertToGamepadKey(keyChange.key)

        // Render nothing if the key doesn't exist
        if (gamepadKey == null) return@forEach

        // The pid is compared as a string, and a null connected device makes the comparison false,
        // which selects the general table below. This branch places only A, B and the four d-pad
        // keys; any other key gets a bare Modifier that is not linked to the image.
        val modifier1 = if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
            when (gamepadKey) {
                GamepadKey.A-> {
                    androidx.compose.ui.Modifier.constrainAs(actionARef) {
                        // A sits 100dp below the image's top and 50dp in from its end; B shares
                        // that end margin but is anchored 20dp above the image's bottom.
                        top.linkTo(topControlsRef.top, margin = 100.dp)
                        end.linkTo(topControlsRef.end, margin = 50.dp)
                    }
                }
                GamepadKey.B-> {
                    androidx.compose.ui.Modifier.constrainAs(actionBRef) {
                        bottom.linkTo(topControlsRef.bottom, margin = 20.dp)
                        end.linkTo(topControlsRef.end, margin = 50.dp)
                    }
                }
                // Up and Down share a 140dp start margin, so they form one column: Up is measured
                // from the image's top, Down from its bottom.
                GamepadKey.Up-> {
                    androidx.compose.ui.Modifier.constrainAs(dpadUpRef) {
                        top.linkTo(topControlsRef.top, margin = 60.dp)
                        start.linkTo(topControlsRef.start, margin = 140.dp)
                    }
                }
                GamepadKey.Down-> {
                    androidx.compose.ui.Modifier.constrainAs(dpadDownRef) {
                        bottom.linkTo(topControlsRef.bottom, margin = 20.dp)
                        start.linkTo(topControlsRef.start, margin = 140.dp)
                    }
                }
                // Left and Right in this branch are both placed from the image's start edge with a
                // shared 40dp top margin.
                GamepadKey.Left-> {
                    androidx.compose.ui.Modifier.constrainAs(dpadLeftRef) {
                        start.linkTo(topControlsRef.start,  margin = 120.dp)
                        end.linkTo(topControlsRef.start)
                        top.linkTo(topControlsRef.top, margin= 40.dp)
                    }
                }
                GamepadKey.Right-> {
                    androidx.compose.ui.Modifier.constrainAs(dpadRightRef) {
                        end.linkTo(topControlsRef.start, margin = 340.dp)
                        top.linkTo(topControlsRef.top, margin = 40.dp)
                    }
                }
                else -> androidx.compose.ui.Modifier
            }
        }
        else {
            // True only when a device is connected and reports isXboxLayout as true; a null on
            // either side gives false and selects the non-Xbox margins for A, B, X and Y.
            val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout == true
            when (gamepadKey) {
                GamepadKey.A -> {
                    androidx.compose.ui.Modifier.constrainAs(actionARef) {
                        top.linkTo(topControlsRef.top, margin = 20.dp)
                        // Example: on an Xbox layout A's end margin is 66dp, otherwise 55dp. Among
                        // the face buttons only X also switches its top margin (31dp vs 38dp).
                        end.linkTo(topControlsRef.end, margin = if (isXboxLayout) 66.dp else 55.dp)
                    }
                }
                GamepadKey.B -> {
                    androidx.compose.ui.Modifier.constrainAs(actionBRef) {
                        top.linkTo(topControlsRef.top, margin = 57.dp)
                        end.linkTo(topControlsRef.end, margin = if (isXboxLayout) 25.dp else 17.dp)
                    }
                }
                // Up and Down share a 135dp start margin, forming a column whose tops sit 50dp and
                // 95dp below the image's top.
                GamepadKey.Up -> {
                    androidx.compose.ui.Modifier.constrainAs(dpadUpRef) {
                        top.linkTo(topControlsRef.top, margin = 50.dp)
                        start.linkTo(topControlsRef.start, margin = 135.dp)
                    }
                }
                GamepadKey.Down -> {
                    androidx.compose.ui.Modifier.constrainAs(dpadDownRef) {
                        top.linkTo(topControlsRef.top, margin = 95.dp)
                        start.linkTo(topControlsRef.start, margin = 135.dp)
                    }
                }
                // Left and Right both sit 75dp below the image's top. Left is positioned by its
                // end edge against the image's start, and Right by its start edge.
                GamepadKey.Left -> {
                    androidx.compose.ui.Modifier.constrainAs(dpadLeftRef) {
                        top.linkTo(topControlsRef.top, margin = 75.dp)
                        end.linkTo(topControlsRef.start, margin = 380.dp)
                    }
                }
                GamepadKey.Right -> {
                    androidx.compose.ui.Modifier.constrainAs(dpadRightRef) {
                        top.linkTo(topControlsRef.top, margin = 75.dp)
                        start.linkTo(topControlsRef.start, margin = 225.dp)
                    }
                }
                GamepadKey.X -> {
                    androidx.compose.ui.Modifier.constrainAs(actionXRef) {
                        top.linkTo(topControlsRef.top, margin = if (isXboxLayout) 31.dp else 38.dp)
                        end.linkTo(topControlsRef.end, margin = if (isXboxLayout) 85.dp else 95.dp)
                    }
                }
                GamepadKey.Y -> {
                    androidx.compose.ui.Modifier.constrainAs(actionYRef) {
                        top.linkTo(topControlsRef.top, margin = 0.dp)
                        end.linkTo(topControlsRef.end, margin = if (isXboxLayout) 45.dp else 59.dp)
                    }
                }
                // L1 and L2 share the 195dp start margin, with L2 top-anchored 12dp down and L1
                // bottom-anchored 220dp up; R1 and R2 mirror this from the end edge at 245dp.
                GamepadKey.L1 -> {
                    androidx.compose.ui.Modifier.constrainAs(l1Ref) {
                        bottom.linkTo(topControlsRef.bottom, margin = 220.dp)
                        start.linkTo(topControlsRef.start, margin = 195.dp)
                    }
                }
                GamepadKey.L2 -> {
                    androidx.compose.ui.Modifier.constrainAs(l2Ref) {
                        top.linkTo(topControlsRef.top, margin = 12.dp)
                        start.linkTo(topControlsRef.start, margin = 195.dp)
                    }
                }
                GamepadKey.R1 -> {
                    androidx.compose.ui.Modifier.constrainAs(r1Ref) {
                        bottom.linkTo(topControlsRef.bottom, margin = 220.dp)
                        end.linkTo(topControlsRef.end, margin = 245.dp)
                    }
                }
                GamepadKey.R2 -> {
                    androidx.compose.ui.Modifier.constrainAs(r2Ref) {
                        top.linkTo(topControlsRef.top, margin = 12.dp)
                        end.linkTo(topControlsRef.end, margin = 245.dp)
                    }
                }
                // Minus and Plus sit on the same 20dp top line, at equal 120dp margins from the
                // image's start and end edges.
                GamepadKey.Minus -> {
                    androidx.compose.ui.Modifier.constrainAs(minusRef) {
                        top.linkTo(topControlsRef.top, margin = 20.dp)
                        start.linkTo(topControlsRef.start, margin = 120.dp)
                    }
                }
                GamepadKey.Plus -> {
                    androidx.compose.ui.Modifier.constrainAs(plusRef) {
                        top.linkTo(topControlsRef.top, margin = 20.dp)
                        end.linkTo(topControlsRef.end, margin = 120.dp)
                    }
                }
                // CAP, Home and M1 are all measured from the image's start edge; only M1 is
                // anchored to the image's bottom.
                GamepadKey.CAP -> {
                    androidx.compose.ui.Modifier.constrainAs(capRef) {
                        top.linkTo(topControlsRef.top, margin = 75.dp)
                        start.linkTo(topControlsRef.start, margin = 80.dp)
                    }
                }
                GamepadKey.Home -> {
                    androidx.compose.ui.Modifier.constrainAs(homeRef) {
                        top.linkTo(topControlsRef.top, margin = 55.dp)
                        start.linkTo(topControlsRef.start, margin = 152.dp)
                    }
                }
                GamepadKey.M1 -> {
                    androidx.compose.ui.Modifier.constrainAs(m1Ref) {
                        bottom.linkTo(topControlsRef.bottom, margin = 66.dp)
                        start.linkTo(topControlsRef.start, margin = 180.dp)
                    }
                }
                // R3 and L3 use the same 153dp horizontal margin but from opposite edges, R3 from
                // the start and L3 from the end, with bottom margins of 40dp and 65dp.
                GamepadKey.R3 -> {
                    androidx.compose.ui.Modifier.constrainAs(r3Ref) {
                        bottom.linkTo(topControlsRef.bottom, margin = 40.dp)
                        start.linkTo(topControlsRef.start, margin = 153.dp)
                    }
                }
                GamepadKey.L3 -> {
                    androidx.compose.ui.Modifier.constrainAs(l3Ref) {
                        bottom.linkTo(topControlsRef.bottom, margin = 65.dp)
                        end.linkTo(topControlsRef.end, margin = 153.dp)
                    }
                }
                else -> androidx.compose.ui.Modifier
            }
        }

        // The button gets the chosen placement first and then the position callback. Its label
        // comes from HidKeyboardKey.formatKeyCombo applied to the entry's fn and kb, and a click
        // hands the whole entry to onClickGamepadKey.
        GamepadKeyButton(
            modifier = modifier1
                .onGloballyPositioned { coordinates ->
                    // Save the position of the button (relative to root)
                    keyPositions.value = keyPositions.value.toMutableMap().apply {
                        // Each layout pass copies the map and replaces only this key's root
                        // offset. If two entries convert to the same GamepadKey, whichever
                        // callback runs last wins.
                        this[gamepadKey] = coordinates.localToRoot(Offset.Zero)
                    }
                },
            key = gamepadKey,
            text = HidKeyboardKey.formatKeyCombo(keyChange.fn, keyChange.kb),
            onClick = {
                onClickGamepadKey(keyChange)
            }
        )
    }
}
