/*
 * Draws a gamepad picture with one constrained button per turbo-configured key, then overlays
 * lines from each button toward a point set by that key's period. The composable runs in a fixed
 * order: it resets the ConstraintLayout scope, creates references, places the image, draws the
 * canvas, then places the buttons. Each button's onGloballyPositioned callback writes its window
 * position into a shared remembered map. The canvas reads that map, so moving a button redraws its
 * line. After the constraints are built, a change in the helpers hash triggers a side effect that
 * notifies the owning layout.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayoutScope
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.GMKeyTurboSettingState

/**
 * A composable function object, so an instance can be passed wherever Compose expects composable
 * content; every constructor value is fixed for the life of the instance.
 */
class GMTurboChangeConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val imageId: Int,
    private val uiState: GMKeyTurboSettingState,
    private val onClickGamepadKey: (GamepadTurboKey) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 注册内容追踪，确保重组
        contentTracker.value = Unit
        val helpers = scope
        // The helpers hash is captured before reset so it can be compared with the value after
        // this pass has rebuilt the constraints.
        val helpersHashCode = helpers.helpersHashCode
        // Clears the scope's references and helpers so the createRefs calls below start again from
        // a clean scope on every recomposition.
        scope.reset()
        val (gamepadImage, l1, l2, r1, r2, l3, r3) = scope.createRefs()
        // The two destructured calls together create seventeen references: the image plus sixteen
        // keys.
        val (minus, plus, dpadUp, dpadDown, dpadLeft, dpadRight, buttonA, buttonB, buttonX, buttonY) = scope.createRefs()
        // Every key starts at Offset.Zero. A button's line starts from the canvas-adjusted origin
        // until that button reports its real position.
        val keyPositions = remember {
            mutableStateOf<Map<GamepadKey, Offset>>(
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
                    GamepadKey.Y to Offset.Zero
                )
            )
        }
        
        // 存储图片在窗口中的位置和尺寸
        val imageOffset = remember { mutableStateOf(Offset.Zero) }
        val imageSize = remember { mutableStateOf(IntSize.Zero) }
        val canvasOffset = remember { mutableStateOf(Offset.Zero) }
        val density = LocalDensity.current
        val screenDensity = density.density

        Image(
            painter = painterResource(id = imageId),
            contentDescription = null,
            modifier = scope.run { Modifier.constrainAs(gamepadImage, ImageConstrainBlock) }
                .onGloballyPositioned { coordinates ->
                    val position = coordinates.positionInWindow()
                    val size = coordinates.size
                    imageOffset.value = Offset(position.x, position.y)
                    imageSize.value = size
                }
        )
        
        // 绘制连接线
        Canvas(modifier = Modifier.fillMaxSize().onGloballyPositioned { canvasOffset.value = it.positionInWindow() }) {
            val keyTurboData = uiState.keyTurboData
            val keyList = keyTurboData.first
            keyList.forEach { key ->
                keyPositions.value[key.key]?.let { keyPos ->
                    val startX = keyPos.x - canvasOffset.value.x
                    // For example, a button at window x 300 on a canvas at window x 40 gives
                    // startX 260. The start is the button's top-left corner, not its centre.
                    val startY = keyPos.y - canvasOffset.value.y
                    
                    // 使用 period 映射到 frequencyIndex
                    val frequencyIndex = KeyTurboFrequencyUtils.periodToIndex(key.period)
                    // The end point's horizontal place comes from the frequency index mapped
                    // through getFrequencyProgress and scaled by the canvas width. Every line ends
                    // at half the canvas height.
                    val endX = KeyTurboFrequencyUtils.getFrequencyProgress(frequencyIndex) * size.width
                    val endY = size.height / 2
                    
                    val color = KeyTurboFrequencyUtils.getColorForState(key.state)
                    
                    // 绘制带箭头的连接线
                    val strokeWidth = 20f
                    val arrowSize = 30f
                    
                    drawLine(
                        color = color,
                        start = Offset(startX, startY),
                        end = Offset(endX, endY),
                        strokeWidth = strokeWidth
                    )
                    
                    // 绘制箭头
                    val path = Path().apply {
                        // This outlines a triangle whose tip is at the line end and whose base
                        // lies arrowSize to the left. With an end at (500, 400), the vertices are
                        // (500, 400), (470, 370) and (470, 430).
                        moveTo(endX, endY)
                        lineTo(endX - arrowSize, endY - arrowSize)
                        lineTo(endX - arrowSize, endY + arrowSize)
                        close()
                    }
                    
                    // The Stroke style draws only the triangle's outline, 8 pixels wide, so the
                    // arrow head is not filled.
                    drawPath(
                        path = path,
                        color = color,
                        style = Stroke(width = 8f)
                    )
                }
            }
        }

        uiState.keyTurboData.first.forEach { turboKey ->
            val isXboxLayout = CommonBluetoothManager.getCurrentConnectedDevice()?.isXboxLayout() ?: false
            val keyModifier = scope.run {
                // Each key is bound to its own reference and constraint block. A key that matches
                // no branch keeps a plain Modifier and is left unconstrained within the layout.
                when (turboKey.key) {
                    GamepadKey.L1 -> Modifier.constrainAs(l1) { L1Constraints(gamepadImage) }
                    GamepadKey.L2 -> Modifier.constrainAs(l2) { L2Constraints(gamepadImage) }
                    GamepadKey.R1 -> Modifier.constrainAs(r1) { R1Constraints(gamepadImage) }
                    GamepadKey.R2 -> Modifier.constrainAs(r2) { R2Constraints(gamepadImage) }
                    GamepadKey.L3 -> Modifier.constrainAs(l3) { L3Constraints(gamepadImage) }
                    GamepadKey.R3 -> Modifier.constrainAs(r3) { R3Constraints(gamepadImage) }
                    GamepadKey.Minus -> Modifier.constrainAs(minus) { MinusConstraints(gamepadImage) }
                    GamepadKey.Plus -> Modifier.constrainAs(plus) { PlusConstraints(gamepadImage) }
                    GamepadKey.Up -> Modifier.constrainAs(dpadUp) { UpConstraints(gamepadImage) }
                    GamepadKey.Down -> Modifier.constrainAs(dpadDown) { DownConstraints(gamepadImage) }
                    GamepadKey.Left -> Modifier.constrainAs(dpadLeft) { LeftConstraints(gamepadImage) }
                    GamepadKey.Right -> Modifier.constrainAs(dpadRight) { RightConstraints(gamepadImage) }
                    GamepadKey.A -> Modifier.constrainAs(buttonA) { AButtonConstraints(gamepadImage, isXboxLayout) }
                    GamepadKey.B -> Modifier.constrainAs(buttonB) { BButtonConstraints(gamepadImage, isXboxLayout) }
                    GamepadKey.X -> Modifier.constrainAs(buttonX) { XButtonConstraints(gamepadImage, isXboxLayout) }
                    GamepadKey.Y -> Modifier.constrainAs(buttonY) { YButtonConstraints(gamepadImage, isXboxLayout) }
                    else -> Modifier
                }
            }
            
            // 添加位置追踪
            val trackedKeyModifier = keyModifier
                .onGloballyPositioned { coordinates ->
                    val keyPosition = coordinates.positionInWindow()
                    // Replacing the map with a modified copy gives the state a new value. Mutating
                    // the held map in place would not notify the canvas to redraw.
                    keyPositions.value = keyPositions.value.toMutableMap().apply {
                        this[turboKey.key] = Offset(keyPosition.x, keyPosition.y)
                    }
                }
            
            GamepadKeyButton(
                modifier = trackedKeyModifier,
                keyName = turboKey.key,
                state = turboKey.state,
                onClick = {
                    onClickGamepadKey(turboKey)
                }
            )
        }
        // A changed hash means this pass created different helpers. SideEffect then runs
        // onHelpersChanged only after the composition has been applied.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
    }
}
