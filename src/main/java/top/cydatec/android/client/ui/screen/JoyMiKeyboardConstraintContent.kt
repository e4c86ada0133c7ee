/*
 * Centres a gamepad image in a ConstraintLayout and places one GamepadKeyButton for each entry of
 * the setting state's key list that converts to a GamepadKey. Each button is pinned to the image
 * by a constraint chosen from the connected device. Once laid out, every button writes its centre
 * into a shared position map, and the image records its offset and size. The Canvas passes these
 * state holders and the screen density to DrawKeyConnectorLines. A click returns the button's
 * original JoyMiKeyboardConfig through onClickGamepadKey.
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayout

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.HidKeyboardKey
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.KeyboardSettingState

@Composable
internal fun JoyMiKeyboardConstraintContent(
    imageId: Int,
    uiState: KeyboardSettingState,
    onClickGamepadKey: (JoyMiKeyboardConfig) -> Unit,
) {
    ConstraintLayout {
        // The image reference is the anchor handed to every key constraint below.
        val (imageRef) = createRefs()

        // 创建所有按键引用
        val (ref1, ref2, ref3, ref4, ref5, ref6, ref7, ref8,
            ref9, ref10, ref11, ref12, ref13, ref14, ref15, ref16) = createRefs()

        // A single createRefs call destructures into at most 16 references, so the last three come
        // from a separate call. Each GamepadKey below is always bound to the same fixed reference.
        val (ref17, ref18, ref19) = createRefs()

        // 各按键在布局中的位置，初始均为原点
        val initialPositions = mapOf(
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

        // Holds each key's centre in pixels relative to this layout. remember keeps only the first
        // map, so the map rebuilt above on later recompositions is ignored. A key that is never
        // laid out keeps Offset.Zero.
        val keyPositions = remember { mutableStateOf(initialPositions) }

        // Top-left corner of the image within the layout, written together with imageSize from the
        // image's layout callback.
        val offsetx = remember { mutableStateOf(Offset.Zero) }
        val imageSize = remember { mutableStateOf(IntSize.Zero) }
        // Pixels per dp, passed so the drawing code can convert dp values to pixels.
        val density = LocalDensity.current.density

        Image(
            painter = painterResource(imageId),
            contentDescription = null,
            modifier = Modifier
                .constrainAs(imageRef) {
                    // Centring on both axes makes the image's position depend on the layout size,
                    // which is why it is measured rather than assumed.
                    centerHorizontallyTo(parent)
                    centerVerticallyTo(parent)
                }.onGloballyPositioned { coordinates ->
                    offsetx.value = coordinates.positionInParent()
                    imageSize.value = coordinates.size
                }
        )

        // Declared after the image and before the buttons, so it draws over the image and under
        // the keys. DrawKeyConnectorLines returns a function that is invoked with this draw scope.
        // It receives the state holders themselves, not their current values.
        Canvas(modifier = Modifier.fillMaxSize()) {
            DrawKeyConnectorLines(
                uiState = uiState,
                keyPositions = keyPositions,
                imagePosition = offsetx,
                imageSize = imageSize,
                density = density,
            )(this)
        }

        // Entries whose key has no GamepadKey conversion produce no button at all.
        uiState.keyChangeList.forEach { key ->
            val gamepadKey = JoyMiSDKAdapter.convertToGamepadKey(key.key)
            if (gamepadKey != null) {
                val modifier = Modifier.let {
                    // When the connected device's pid is "2000", only the four directions, A and B
                    // get a placement. Any other key, including X and Y, falls to else and is
                    // composed without a constraint. With no device connected, the pid is null and
                    // the other branch runs.
                    if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
                        when (gamepadKey) {
                            GamepadKey.A -> it.constrainAs(ref5, KeyConstraintA(imageRef))
                            GamepadKey.B -> it.constrainAs(ref6, KeyConstraintB(imageRef))
                            GamepadKey.Up -> it.constrainAs(ref1, KeyConstraintUp(imageRef))
                            GamepadKey.Down -> it.constrainAs(ref2, KeyConstraintDown(imageRef))
                            GamepadKey.Left -> it.constrainAs(ref3, KeyConstraintLeft(imageRef))
                            GamepadKey.Right -> it.constrainAs(ref4, KeyConstraintRight(imageRef))
                            else -> it
                        }
                    } else {
                        // False both when the device lacks the flag and when no device is
                        // connected. Only the A, B, X and Y constraints take this flag.
                        val isXbox = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout == true
                        when (gamepadKey) {
                            GamepadKey.A -> it.constrainAs(ref5, XboxConstraintA(imageRef, isXbox))
                            GamepadKey.B -> it.constrainAs(ref6, XboxConstraintB(imageRef, isXbox))
                            GamepadKey.X -> it.constrainAs(ref7, XboxConstraintX(imageRef, isXbox))
                            GamepadKey.Y -> it.constrainAs(ref8, XboxConstraintY(imageRef, isXbox))
                            GamepadKey.Up -> it.constrainAs(ref1, XboxConstraintUp(imageRef))
                            GamepadKey.Down -> it.constrainAs(ref2, XboxConstraintDown(imageRef))
                            GamepadKey.Left -> it.constrainAs(ref3, XboxConstraintLeft(imageRef))
                            GamepadKey.Right -> it.constrainAs(ref4, XboxConstraintRight(imageRef))
                            GamepadKey.L1 -> it.constrainAs(ref9, XboxConstraintL1(imageRef))
                            GamepadKey.L2 -> it.constrainAs(ref10, XboxConstraintL2(imageRef))
                            GamepadKey.R1 -> it.constrainAs(ref11, XboxConstraintR1(imageRef))
                            GamepadKey.R2 -> it.constrainAs(ref12, XboxConstraintR2(imageRef))
                            GamepadKey.Minus -> it.constrainAs(ref13, XboxConstraintMinus(imageRef))
                            GamepadKey.Plus -> it.constrainAs(ref14, XboxConstraintPlus(imageRef))
                            GamepadKey.CAP -> it.constrainAs(ref17, XboxConstraintCap(imageRef))
                            GamepadKey.Home -> it.constrainAs(ref18, XboxConstraintHome(imageRef))
                            GamepadKey.M1 -> it.constrainAs(ref19, XboxConstraintM1(imageRef))
                            GamepadKey.R3 -> it.constrainAs(ref16, XboxConstraintR3(imageRef))
                            GamepadKey.L3 -> it.constrainAs(ref15, XboxConstraintL3(imageRef))
                            else -> it
                        }
                    }
                }.onGloballyPositioned { coordinates ->
                    val centre = coordinates.positionInParent() +
                        Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
                    // Adding a pair replaces any earlier centre for the same key. For example, a
                    // button placed at (100, 40) and sized 60×30 stores (130, 55). Assigning a new
                    // map, rather than changing the old one, is what makes the state report the
                    // change.
                    keyPositions.value = keyPositions.value + (gamepadKey to centre)
                }

                // The label is built from the entry's fn and kb values.
                val text = HidKeyboardKey.formatKeyCombo(key.fn, key.kb)
                // The click hands back the full config entry, not the converted GamepadKey.
                GamepadKeyButton(
                    modifier = modifier,
                    key = gamepadKey,
                    text = text,
                    onClick = { onClickGamepadKey(key) }
                )
            }
        }
    }
}
