/*
 * Shows a gamepad image with one button for each mouse-mapping entry in the UI state, plus Reset
 * and Apply controls. JoyMIMouseSettingScreen provides the frame: a background image, a scrollable
 * content area and a bottom button row, where Reset only opens a confirmation dialog that calls
 * onClickReset. JoyMiMouseSettingContent stacks the gamepad image, a Canvas and the key buttons
 * inside a ConstraintLayout. Each button is anchored to the image by a fractional-bias constraint
 * from keyPlace, and the connected device's pid and isXboxLayout flag choose which set of places
 * applies. The image's bounds and every button's position are recorded after layout into
 * remembered state, which the Canvas hands to KeyLinesDrawer.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.GamepadSettingBackground
import top.cydatec.android.client.ui.components.GamepadSettingBottomButtons
import top.cydatec.android.client.ui.components.GamepadSettingContentContainer
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayout
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiConfigUtils
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.MouseSettingState

/**
 * Mouse mapping screen: the key layout above the Reset/Apply row, laid out like the keyboard
 * screen. Reset asks for confirmation first.
 */
@Composable
fun JoyMIMouseSettingScreen(
    modifier: Modifier = Modifier,
    uiState: MouseSettingState = MouseSettingState(),
    onClickGamepadKey: (JoyMiMouseConfig) -> Unit = {},
    @DrawableRes imageId: Int,
    @StringRes applyButtonText: Int = R.string.action_custom_apply,
    onClickApply: () -> Unit = {},
    onClickReset: () -> Unit = {},
) {
    // This local flag is the only way to open the dialog, so onClickReset runs only from the
    // dialog's confirm button, after the flag has been cleared.
    var showDialog by remember { mutableStateOf(false) }
    if (showDialog) {
        // Dismissing the dialog by tapping outside or pressing back only closes it, and nothing is
        // reset.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    onClickReset()
                }) {
                    // The confirm button is the reset action itself, so it carries the reset label
                    // rather than a generic OK.
                    Text(text = stringResource(R.string.action_custom_reset), color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text(text = stringResource(R.string.text_cancel))
                }
            },
            title = { Text(text = stringResource(R.string.text_notice)) },
            text = { Text(text = stringResource(R.string.text_reset_confirm)) },
        )
    }
    // The Box stacks its children in order, so GamepadSettingBackground draws over the white fill
    // and the Column draws over both.
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first so that the content and the buttons sit on top of it.
        GamepadSettingBackground(imageId = imageId)
        Column(modifier = Modifier.fillMaxSize()) {
            // Weight 1 gives this column all the height left after the spacer and the buttons, so
            // the bottom row stays in place while the key layout scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                Spacer(modifier = Modifier.weight(1f))
                GamepadSettingContentContainer(modifier = Modifier.fillMaxWidth()) {
                    JoyMiMouseSettingContent(uiState, imageId, onClickGamepadKey)
                }
                Spacer(modifier = Modifier.weight(1f))
            }
            // Fixed 10 dp gap between the scrollable content and the button row.
            Spacer(modifier = Modifier.height(10.dp))
            // Apply is enabled only while uiState.isKeyChanged is true, and Reset goes through
            // showDialog instead of calling onClickReset directly.
            GamepadSettingBottomButtons(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .navigationBarsPadding(),
                isApplyButtonEnable = uiState.isKeyChanged,
                applyButtonText = applyButtonText,
                onResetClick = { showDialog = true },
                onApplyClick = onClickApply,
            )
        }
    }
}

/**
 * Builds the key layout: the image, then the line-drawing Canvas, then the buttons. Later children
 * draw on top, so the lines sit above the image and below the buttons. Positions move from layout
 * to drawing only through the remembered states declared below.
 */
@Composable
private fun JoyMiMouseSettingContent(
    uiState: MouseSettingState,
    imageId: Int,
    onClickGamepadKey: (JoyMiMouseConfig) -> Unit = {},
) {

    ConstraintLayout(
        modifier = Modifier.fillMaxSize()
    ) {
        val (image) = createRefs()
        // Each reference can be bound by at most one button. The when branches below choose which
        // reference and which place a config's button gets.
        val (Up, Down, Left, Right, A, B, X, Y, L1, L2, R1, R2, Minus, Plus, L3, R3) = createRefs()
        val (cap, Home, M1) = createRefs()

        // The map is seeded with Offset.Zero for all 19 keys the Xbox branch can place. Each
        // laid-out button overwrites its own entry, and keys with no button keep Zero. Writes
        // replace the whole map, so the State change is noticed and anything that reads it is
        // invalidated.
        val gamepadMap = remember {
            mutableStateOf<Map<GamepadKey, Offset>>(
                mapOf(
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
                    GamepadKey.Y to Offset.Zero,
                )
            )
        }
        // Top-left of the image in ConstraintLayout coordinates. This is the same space the
        // buttons report in, so the drawer can relate the two.
        val parentOffsetState = remember { mutableStateOf(Offset.Zero) }
        // Image size in pixels. It stays IntSize.Zero until the image's first layout pass.
        val parentSizeState = remember { mutableStateOf(IntSize.Zero) }
        // Only the scale factor (pixels per dp) is passed on, as a plain Float, not the Density
        // object.
        val density = LocalDensity.current.density


        // No content description, so accessibility services skip the image. The buttons carry the
        // meaning.
        Image(
            painter = painterResource(id = imageId),
            contentDescription = null,
            modifier = Modifier
                .constrainAs(image) {
                    // Linking all four sides to the parent centres the image in the layout. Every
                    // key place is then measured against these bounds.
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    bottom.linkTo(parent.bottom)
                }
                .onGloballyPositioned { coordinates ->
                    parentOffsetState.value = coordinates.positionInParent()
                    // Updated on every placement, so a resize or a rotation refreshes the bounds
                    // the lines are drawn against.
                    parentSizeState.value = coordinates.size
                }
        )

        // The State holders themselves are passed, not their values, so the drawer works with
        // whatever positions have been recorded when it runs. KeyLinesDrawer's result is then
        // called with this DrawScope.
        Canvas(modifier = Modifier.fillMaxSize()) {
            KeyLinesDrawer(
                uiState = uiState,
                keyPositions = gamepadMap,
                imagePosition = parentOffsetState,
                imageSize = parentSizeState,
                density = density
            ).invoke(this@Canvas)
        }

        // One button per config. A config whose key has no GamepadKey equivalent is skipped
        // entirely by the continue.
        for (config in uiState.keyChangeList) {
            val targetKey =
                JoyMiSDKAdapter.convertToGamepadKey(config.key) ?: continue
            // Keys that no branch handles keep this plain Modifier. Their button is still drawn,
            // but with no constraint tying it to the image.
            var targetModifier: Modifier = Modifier
            // Devices with pid "2000" use their own key layout
            if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000")
            {
                // This set places only the d-pad and A/B. Any other key falls into the empty else
                // branch and gets no place.
                when (targetKey) {
                    GamepadKey.Up -> {
                        targetModifier = Modifier
                            .constrainAs(Up, KeyConstraintUp(image))
                    }

                    GamepadKey.Down -> {
                        targetModifier = Modifier.constrainAs(Down, KeyConstraintDown(image))
                    }

                    GamepadKey.Left -> {
                        targetModifier = Modifier.constrainAs(Left, KeyConstraintLeft(image))
                    }

                    GamepadKey.Right -> {
                        targetModifier = Modifier.constrainAs(Right, KeyConstraintRight(image))
                    }

                    GamepadKey.A -> {
                        targetModifier = Modifier.constrainAs(A, KeyConstraintA(image))
                    }

                    GamepadKey.B -> {
                        targetModifier = Modifier.constrainAs(B, KeyConstraintB(image))
                    }

                    else -> {

                    }
                }
            } else {
                // False when no device is connected, because a null device makes the comparison
                // with true fail. The A/B/X/Y places then use their non-Xbox positions.
                var isXbox = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout == true
                // This branch covers the same 19 keys that gamepadMap is seeded with.
                when (targetKey) {

                    // Only the four face buttons depend on isXbox. Every other key has a single
                    // fixed place.
                    GamepadKey.X -> {
                        targetModifier = Modifier.constrainAs(X, XboxConstraintX(image, isXbox))
                    }

                    GamepadKey.Y -> {
                        targetModifier = Modifier.constrainAs(Y, XboxConstraintY(image, isXbox))
                    }

                    GamepadKey.L1 -> {
                        targetModifier = Modifier.constrainAs(L1, XboxConstraintL1(image))
                    }

                    GamepadKey.L2 -> {
                        targetModifier = Modifier.constrainAs(L2, XboxConstraintL2(image))
                    }

                    GamepadKey.R1 -> {
                        targetModifier = Modifier.constrainAs(R1, XboxConstraintR1(image))
                    }

                    GamepadKey.R2 -> {
                        targetModifier = Modifier.constrainAs(R2, XboxConstraintR2(image))
                    }

                    GamepadKey.A -> {
                        targetModifier = Modifier.constrainAs(A, XboxConstraintA(image, isXbox))
                    }

                    GamepadKey.B -> {
                        targetModifier = Modifier.constrainAs(B, XboxConstraintB(image, isXbox))
                    }

                    GamepadKey.Up -> {
                        targetModifier = Modifier.constrainAs(Up, XboxConstraintUp(image))
                    }

                    GamepadKey.Down -> {
                        targetModifier = Modifier.constrainAs(Down, XboxConstraintDown(image))
                    }

                    GamepadKey.Left -> {
                        targetModifier = Modifier.constrainAs(Left, XboxConstraintLeft(image))
                    }

                    GamepadKey.Right -> {
                        targetModifier = Modifier.constrainAs(Right, XboxConstraintRight(image))
                    }

                    GamepadKey.Minus -> {
                        targetModifier =
                            Modifier.constrainAs(Minus, XboxConstraintMinus(image))
                    }

                    GamepadKey.Plus -> {
                        targetModifier = Modifier.constrainAs(Plus, XboxConstraintPlus(image))
                    }

                    GamepadKey.CAP -> {
                        targetModifier = Modifier.constrainAs(cap, XboxConstraintCap(image))
                    }

                    GamepadKey.Home -> {
                        targetModifier = Modifier.constrainAs(Home, XboxConstraintHome(image))
                    }

                    GamepadKey.M1 -> {
                        targetModifier = Modifier.constrainAs(M1, XboxConstraintM1(image))
                    }

                    GamepadKey.R3 -> {
                        targetModifier = Modifier.constrainAs(R3, XboxConstraintR3(image))
                    }

                    GamepadKey.L3 -> {
                        targetModifier = Modifier.constrainAs(L3, XboxConstraintL3(image))
                    }

                    else -> {

                    }
                }
            }
            // The position callback is chained after the constraint and records the button's
            // top-left corner, not its centre. It runs again whenever the button is placed.
            GamepadKeyButton(
                modifier = targetModifier.onGloballyPositioned { coordinates ->
                    gamepadMap.value = gamepadMap.value + (targetKey to coordinates.positionInParent())
                },
                key = targetKey,
                text = JoyMiConfigUtils.getMouseConfigDisplayText(
                    LocalContext.current,
                    config
                ),
                onClick = {
                    onClickGamepadKey(config)
                }
            )
        }
    }
}

// Key places on the gamepad image as fractions of its width and height, the same places the
// media-key layout gives each key. The pid "2000" pad has only the d-pad and A/B.
private fun keyPlace(image: ConstrainedLayoutReference, horizontal: Float, vertical: Float): ConstrainScope.() -> Unit = {
    centerHorizontallyTo(image, horizontal)
    centerVerticallyTo(image, vertical)
}

/**
 * Bias splits the free space, not the full width. With a 400 px image and a 40 px button, bias
 * 0.25 puts the button's left edge at 0.25 × 360 = 90 px. A bias of 0 or 1 sets the button flush
 * with that edge of the image.
 */
internal fun KeyConstraintUp(image: ConstrainedLayoutReference) = keyPlace(image, 0.25f, 0.35f)
internal fun KeyConstraintDown(image: ConstrainedLayoutReference) = keyPlace(image, 0.25f, 0.65f)
internal fun KeyConstraintLeft(image: ConstrainedLayoutReference) = keyPlace(image, 0.15f, 0.5f)
internal fun KeyConstraintRight(image: ConstrainedLayoutReference) = keyPlace(image, 0.35f, 0.5f)
/**
 * On the pid "2000" layout, A sits above and right of B at (0.85, 0.4) against (0.75, 0.6).
 */
internal fun KeyConstraintA(image: ConstrainedLayoutReference) = keyPlace(image, 0.85f, 0.4f)
internal fun KeyConstraintB(image: ConstrainedLayoutReference) = keyPlace(image, 0.75f, 0.6f)

// On the Xbox layout A and B trade places, and so do X and Y.
internal fun XboxConstraintA(image: ConstrainedLayoutReference, isXbox: Boolean) =
    keyPlace(image, if (isXbox) 0.75f else 0.85f, if (isXbox) 0.5f else 0.4f)
/**
 * For example, with isXbox false, A is at (0.85, 0.4) and B at (0.75, 0.5). With isXbox true the
 * pairs trade places. Non-Xbox B here uses vertical 0.5, while KeyConstraintB uses 0.6.
 */
internal fun XboxConstraintB(image: ConstrainedLayoutReference, isXbox: Boolean) =
    keyPlace(image, if (isXbox) 0.85f else 0.75f, if (isXbox) 0.4f else 0.5f)
/**
 * X and Y follow the same pattern: non-Xbox X at (0.75, 0.3) and Y at (0.65, 0.4), traded on Xbox.
 */
internal fun XboxConstraintX(image: ConstrainedLayoutReference, isXbox: Boolean) =
    keyPlace(image, if (isXbox) 0.65f else 0.75f, if (isXbox) 0.4f else 0.3f)
internal fun XboxConstraintY(image: ConstrainedLayoutReference, isXbox: Boolean) =
    keyPlace(image, if (isXbox) 0.75f else 0.65f, if (isXbox) 0.3f else 0.4f)
/**
 * Each shoulder sits just below its trigger, at vertical 0.1 under the trigger's 0.
 */
internal fun XboxConstraintL1(image: ConstrainedLayoutReference) = keyPlace(image, 0.2f, 0.1f)
/**
 * Vertical bias 0 puts the top of the trigger buttons flush with the top of the image.
 */
internal fun XboxConstraintL2(image: ConstrainedLayoutReference) = keyPlace(image, 0.2f, 0f)
internal fun XboxConstraintR1(image: ConstrainedLayoutReference) = keyPlace(image, 0.8f, 0.1f)
internal fun XboxConstraintR2(image: ConstrainedLayoutReference) = keyPlace(image, 0.8f, 0f)
/**
 * The sticks are placed asymmetrically: L3 is high on the left at (0.25, 0.4) and R3 is low on the
 * right at (0.65, 0.7).
 */
internal fun XboxConstraintL3(image: ConstrainedLayoutReference) = keyPlace(image, 0.25f, 0.4f)
internal fun XboxConstraintR3(image: ConstrainedLayoutReference) = keyPlace(image, 0.65f, 0.7f)
/**
 * Home and Cap share the 0.55 row, with Home centred horizontally.
 */
internal fun XboxConstraintHome(image: ConstrainedLayoutReference) = keyPlace(image, 0.5f, 0.55f)
internal fun XboxConstraintCap(image: ConstrainedLayoutReference) = keyPlace(image, 0.4f, 0.55f)
/**
 * Vertical bias 1 puts the bottom of M1 flush with the bottom of the image.
 */
internal fun XboxConstraintM1(image: ConstrainedLayoutReference) = keyPlace(image, 0.5f, 1f)
/**
 * Minus and Plus sit symmetrically about the centre line, at 0.4 and 0.6 on the 0.35 row.
 */
internal fun XboxConstraintMinus(image: ConstrainedLayoutReference) = keyPlace(image, 0.4f, 0.35f)
internal fun XboxConstraintPlus(image: ConstrainedLayoutReference) = keyPlace(image, 0.6f, 0.35f)
/**
 * The d-pad forms a cross around (0.35, 0.7). Up and Down are at 0.6 and 0.8 on column 0.35, and
 * Left and Right are at 0.28 and 0.42, whose midpoint is 0.35.
 */
internal fun XboxConstraintUp(image: ConstrainedLayoutReference) = keyPlace(image, 0.35f, 0.6f)
internal fun XboxConstraintDown(image: ConstrainedLayoutReference) = keyPlace(image, 0.35f, 0.8f)
internal fun XboxConstraintLeft(image: ConstrainedLayoutReference) = keyPlace(image, 0.28f, 0.7f)
internal fun XboxConstraintRight(image: ConstrainedLayoutReference) = keyPlace(image, 0.42f, 0.7f)
