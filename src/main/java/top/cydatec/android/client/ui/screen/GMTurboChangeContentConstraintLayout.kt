/*
 * Lays out the turbo settings screen inside a given ConstraintLayoutScope. It stacks three layers:
 * a background image, a full-size Canvas that draws lines, and one GamepadKeyButton for each entry
 * in uiState.keyTurboData.first, with each button constrained relative to the image. The image's
 * offset and size, and each button's centre, are captured through onGloballyPositioned into
 * remembered state holders. TurboLinesDrawer reads those holders at draw time, so the lines follow
 * the real layout. A tapped button passes only its key to onClickGamepadKey.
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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayoutScope

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.GMKeyTurboSettingState

/**
 * 连发设置界面组件
 *
 * @param imageId 背景图片资源 ID
 * @param uiState 连发页 UI 状态
 * @param onClickGamepadKey 用户点击单键时的回调
 */
internal class GMTurboChangeContentConstraintLayout(
    private val scope: ConstraintLayoutScope,
    private val imageId: Int,
    private val uiState: GMKeyTurboSettingState,
    private val onClickGamepadKey: (GamepadKey) -> Unit,
) {
    /**
     * Builds the whole screen on each composition. The scope is reset before any references are
     * created, and the background must be declared first because every key is constrained to its
     * box reference.
     */
    @Composable operator fun invoke() {
        // Clears the scope's reference bookkeeping so that the createRefs calls below start over
        // and give out matching references on each recomposition.
        scope.reset()
        with(scope) {
            // The destructured result of createRefs supports at most 16 components, and this
            // layout needs 17 references (the box plus 16 keys). The references are therefore
            // split over two calls of 7 and 10.
            val (box,
                l1, l2, r1, r2, l3, r3) = createRefs()
            val (minus, plus,
                up, down, left, right,
                a, b, x, y) = createRefs()

            // 记录各按键坐标，用于画线
            val keyCenters =
                remember {
                    // Every key starts at Offset.Zero until its button is positioned. A key absent
                    // from keyTurboData.first keeps that zero entry. The map is immutable and is
                    // replaced whole on each update, so each write is a state change the Canvas
                    // can observe.
                    mutableStateOf(
                        mapOf(
                            GamepadKey.L1 to Offset.Zero,
                            GamepadKey.L2 to Offset.Zero,
                            GamepadKey.R1 to Offset.Zero,
                            GamepadKey.R2 to Offset.Zero,
                            GamepadKey.L3 to Offset.Zero,
                            GamepadKey.R3 to Offset.Zero,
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

            // 背景图片的偏移与尺寸
            val imageOffset = remember { mutableStateOf(Offset.Zero) }
            // Stays IntSize.Zero until the image has been laid out at least once.
            val imageSize = remember { mutableStateOf(IntSize.Zero) }

            // The raw density factor goes into TurboLinesDrawer. The draw lambda is rebuilt only when
            // uiState or density changes, and it reads positions through the state holders.
            val density = LocalDensity.current.density

            // 背景图片（相对于父布局）
            Image(
                painter = painterResource(imageId),
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(box) {
                        constrainNoOffset()
                    }
                    .onGloballyPositioned(remember {
                        { coordinates: LayoutCoordinates ->
                            imageOffset.value = coordinates.positionInParent()
                            // The image offset and the key centres are both measured relative to
                            // the same parent layout, so the drawer can compare them directly
                            // without converting coordinates.
                            imageSize.value = coordinates.size
                        }
                    }),
            )

            // 画线层：在背景图片之上，按键之下，覆盖整个父布局
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = remember(uiState, density) { TurboLinesDrawer(uiState, keyCenters, imageOffset, imageSize, density) }
            )

            // 所有按键相对于背景图片约束布局
            uiState.keyTurboData.first.forEach { turboInfo ->
                // 判断是否是xbox手柄
                val isXbox = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout
                    ?: false
                // Starts from an empty Modifier. A key that falls to the else branch gets no
                // constraint of its own and only receives the positioning callback added below.
                var keyModifier: Modifier = Modifier
                when (turboInfo.key) {
                    GamepadKey.Up -> {
                        keyModifier = keyModifier.constrainAs(up) { constrainUp(box) }
                    }

                    GamepadKey.Down -> {
                        keyModifier = keyModifier.constrainAs(down) { constrainDown(box) }
                    }

                    GamepadKey.Left -> {
                        keyModifier = keyModifier.constrainAs(left) { constrainLeft(box) }
                    }

                    GamepadKey.Right -> {
                        keyModifier = keyModifier.constrainAs(right) { constrainRight(box) }
                    }

                    GamepadKey.L1 -> {
                        keyModifier = keyModifier.constrainAs(l1) { constrainL1(box) }
                    }

                    GamepadKey.L2 -> {
                        keyModifier = keyModifier.constrainAs(l2) { constrainL2(box) }
                    }

                    GamepadKey.R1 -> {
                        keyModifier = keyModifier.constrainAs(r1) { constrainR1(box) }
                    }

                    GamepadKey.R2 -> {
                        keyModifier = keyModifier.constrainAs(r2) { constrainR2(box) }
                    }

                    GamepadKey.Minus -> {
                        keyModifier = keyModifier.constrainAs(minus) { constrainMinus(box) }
                    }

                    GamepadKey.Plus -> {
                        keyModifier = keyModifier.constrainAs(plus) { constrainPlus(box) }
                    }

                    GamepadKey.R3 -> {
                        keyModifier = keyModifier.constrainAs(r3) { constrainR3(box) }
                    }

                    GamepadKey.L3 -> {
                        keyModifier = keyModifier.constrainAs(l3) { constrainL3(box) }
                    }

                    // Only the four face buttons take isXbox, which is false when no device is
                    // connected. The D-pad, shoulder, stick and menu keys are placed the same way
                    // whatever the layout.
                    GamepadKey.A -> {
                        keyModifier = keyModifier.constrainAs(a) { constrainKeyA(box, isXbox) }
                    }

                    GamepadKey.B -> {
                        keyModifier = keyModifier.constrainAs(b) { constrainKeyB(box, isXbox) }
                    }

                    GamepadKey.X -> {
                        keyModifier = keyModifier.constrainAs(x) { constrainKeyX(box, isXbox) }
                    }

                    GamepadKey.Y -> {
                        keyModifier = keyModifier.constrainAs(y) { constrainKeyY(box, isXbox) }
                    }

                    else -> {}
                }
                // This callback is appended after constrainAs, so it reports the constrained
                // bounds. It stores the centre of those bounds. For example, bounds from (100,
                // 200) to (140, 240) give the centre (120, 220). Adding the pair to the map
                // overwrites any earlier centre for the same key.
                keyModifier = keyModifier.onGloballyPositioned(remember(turboInfo) {
                    { coordinates: LayoutCoordinates ->
                        keyCenters.value = keyCenters.value + (turboInfo.key to coordinates.boundsInParent().center)
                    }
                })
                // The click lambda is remembered against both the callback and the entry. A new
                // lambda is built only when one of them changes.
                GamepadKeyButton(
                    modifier = keyModifier,
                    key = turboInfo.key,
                    turboKeyState = turboInfo.state,
                    onClick = remember(onClickGamepadKey, turboInfo) { { onClickGamepadKey(turboInfo.key) } }
                )
            }
        }
    }
}
