/*
 * Draws a controller picture inside a ConstraintLayout scope and places a tappable button for each
 * configured media key around it, with a full-size Canvas overlay drawn over the picture. Each
 * call to invoke resets the scope, creates constraint references, lays out the image and the
 * canvas, and then walks uiState.keyChangeList to place the buttons. The image and each button
 * report their laid-out positions through onGloballyPositioned into remembered state, and the same
 * state objects are handed to drawOverlay. Button placement depends on the connected device's pid
 * and its Xbox-layout flag. The helpers hash is read before reset and compared at the end, so that
 * step must stay last.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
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
 * 媒体键设置的约束布局内容区域
 */
class MediaKeySettingConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val imageId: Int,
    private val uiState: MediaKeySettingState,
    private val onClickGamepadKey: (JoyMiMediaKeyConfig) -> Unit
) {
    @Composable
    operator fun invoke() {
        // Writing the tracker state from inside the composable ties this content's recomposition
        // to whoever owns contentTracker, the same way ConstraintLayout's own content lambda does.
        contentTracker.value = Unit

        // The hash is read before reset so the final comparison can tell whether this pass
        // produced different helpers than the previous one.
        val helpersHashCode = scope.helpersHashCode
        // Reset must run before createRefs; otherwise references from the previous composition
        // would pile up in the scope.
        scope.reset()
        with(scope) {
            // The references are split over three createRefs calls because the returned references
            // destructure into at most sixteen components, and the second call uses all sixteen.
            val (remoteController) = createRefs()
            val (up, down, left, right, a, b, x, y, l1, l2, r1, r2, minus, plus, l3, r3) = createRefs()
            val (cap, home, m1) = createRefs()
            // All nineteen mapped keys start at Offset.Zero. The map is remembered without keys,
            // so positions reported by earlier layouts survive recomposition. Every key has an
            // entry even if no button for it is shown.
            val keyPositions = remember {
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
            // Both values stay zero until the image has been laid out at least once, so anything
            // drawn before then works from a zero origin and a zero size.
            val canvasOffset = remember { mutableStateOf(Offset.Zero) }
            val canvasSize = remember { mutableStateOf(IntSize.Zero) }

            // 获取屏幕密度
            val density = LocalDensity.current.density

            // The image is the anchor. Every constrain helper below receives remoteController, and
            // its reported position and size go into canvasOffset and canvasSize.
            Image(
                painter = painterResource(imageId),
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(remoteController, parentConstraint())
                    .onGloballyPositioned(
                        positionListener(
                            canvasOffset,
                            canvasSize
                        )
                    ),
            )

            // 绘制 Canvas 覆盖图
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawOverlay(uiState, keyPositions, canvasOffset, canvasSize, density))

            // 显示按键配置
            uiState.keyChangeList.forEach { keyChangeData ->
                val gamepadKey = JoyMiSDKAdapter.convertToGamepadKey(keyChangeData.key)
                // Keys the adapter cannot map to a GamepadKey get no button at all.
                if (gamepadKey == null) return@forEach

                // The cast widens the type to the Modifier interface, so the var can hold the
                // chained modifiers assigned below rather than only the Modifier companion object.
                var buttonModifier = Modifier as Modifier
                // pid 2000 设备的按键布局
                if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
                    // On pid "2000" devices only A, B and the four directions get constraints. Any
                    // other key still gets a button and a position listener, but no constraints
                    // are added for it.
                    when (gamepadKey) {
                        GamepadKey.A -> buttonModifier = buttonModifier.constrainAs(a, constrainA(remoteController))
                        GamepadKey.B -> buttonModifier = buttonModifier.constrainAs(b, constrainB(remoteController))
                        GamepadKey.Up -> buttonModifier = buttonModifier.constrainAs(up, constrainUp(remoteController))
                        GamepadKey.Down -> buttonModifier = buttonModifier.constrainAs(down, constrainDown(remoteController))
                        GamepadKey.Left -> buttonModifier = buttonModifier.constrainAs(left, constrainLeft(remoteController))
                        GamepadKey.Right -> buttonModifier = buttonModifier.constrainAs(right, constrainRight(remoteController))
                        else -> {}
                    }
                } else {
                    // 其他设备的按键布局，A/B/X/Y 位置取决于是否为 Xbox 布局
                    val isXbox = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout == true
                    when (gamepadKey) {
                        // A, B, X and Y take the isXbox flag so their placement can follow the
                        // face-button layout. The shoulder, stick, system and direction keys do
                        // not.
                        GamepadKey.A -> buttonModifier = buttonModifier.constrainAs(a, constrainXboxA(remoteController, isXbox))
                        GamepadKey.B -> buttonModifier = buttonModifier.constrainAs(b, constrainXboxB(remoteController, isXbox))
                        GamepadKey.Up -> buttonModifier = buttonModifier.constrainAs(up, constrainXboxUp(remoteController))
                        GamepadKey.Down -> buttonModifier = buttonModifier.constrainAs(down, constrainXboxDown(remoteController))
                        GamepadKey.Left -> buttonModifier = buttonModifier.constrainAs(left, constrainXboxLeft(remoteController))
                        GamepadKey.Right -> buttonModifier = buttonModifier.constrainAs(right, constrainXboxRight(remoteController))
                        GamepadKey.X -> buttonModifier = buttonModifier.constrainAs(x, constrainXboxX(remoteController, isXbox))
                        GamepadKey.Y -> buttonModifier = buttonModifier.constrainAs(y, constrainXboxY(remoteController, isXbox))
                        GamepadKey.L1 -> buttonModifier = buttonModifier.constrainAs(l1, constrainL1(remoteController))
                        GamepadKey.L2 -> buttonModifier = buttonModifier.constrainAs(l2, constrainL2(remoteController))
                        GamepadKey.R1 -> buttonModifier = buttonModifier.constrainAs(r1, constrainR1(remoteController))
                        GamepadKey.R2 -> buttonModifier = buttonModifier.constrainAs(r2, constrainR2(remoteController))
                        GamepadKey.Minus -> buttonModifier = buttonModifier.constrainAs(minus, constrainMinus(remoteController))
                        GamepadKey.Plus -> buttonModifier = buttonModifier.constrainAs(plus, constrainPlus(remoteController))
                        GamepadKey.CAP -> buttonModifier = buttonModifier.constrainAs(cap, constrainCap(remoteController))
                        GamepadKey.Home -> buttonModifier = buttonModifier.constrainAs(home, constrainHome(remoteController))
                        GamepadKey.M1 -> buttonModifier = buttonModifier.constrainAs(m1, constrainM1(remoteController))
                        GamepadKey.R3 -> buttonModifier = buttonModifier.constrainAs(r3, constrainR3(remoteController))
                        GamepadKey.L3 -> buttonModifier = buttonModifier.constrainAs(l3, constrainL3(remoteController))
                        else -> {}
                    }
                }

                // The listener is added after constrainAs for every key, including unconstrained
                // ones, so each shown button writes its own entry in keyPositions.
                buttonModifier = buttonModifier.onGloballyPositioned(
                    keyPositionListener(
                        keyPositions,
                        gamepadKey
                    )
                )

                // The label is computed from the current Context and the raw keyChangeData, and
                // the click handler is built from the same keyChangeData, so it forwards the
                // unconverted config.
                GamepadKeyButton(
                    modifier = buttonModifier,
                    gamepadKey = gamepadKey,
                    displayText = JoyMiConfigUtils.getMediaKeyDisplayText(
                        LocalContext.current,
                        keyChangeData
                    ),
                    click = clickAction(onClickGamepadKey, keyChangeData)
                )
            }

            // The callback runs through SideEffect, so it fires only after this composition is
            // applied, and only when the set of helpers has changed.
            if (scope.helpersHashCode != helpersHashCode) {
                SideEffect(onHelpersChanged)
            }
        }
    }
}
