/*
 * Draws a controller image centred in a ConstraintLayout, puts one GamepadKeyButton beside it for
 * each entry of uiState.keyChangeList, and draws a faint line from the image centre to each
 * button's centre. Positioning callbacks on the image, the canvas and every button write window
 * coordinates into remembered state. The Canvas reads that state and turns it into its own local
 * space by subtracting the canvas origin. Because centres are only known after a layout pass, the
 * lines appear on a later frame, once those state writes trigger a redraw. Button placement
 * depends on the connected device's pid and on its Xbox layout flag, and a click hands the key's
 * config to onClickGamepadKey.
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
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintLayoutScope

import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiConfigUtils
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.ui.components.GamepadKeyButton
import top.cydatec.android.client.ui.viewmodel.TouchSettingState

class JoyMiTouchSettingConstraintLayoutContent(
    private val scope: ConstraintLayoutScope,
    private val imageId: Int,
    private val uiState: TouchSettingState,
    private val onClickGamepadKey: (JoyMiTouchConfig) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clears the references and helpers left by an earlier pass, so the createRefs calls below
        // start from a clean set on every recomposition.
        scope.reset()
        with(scope) {
            val (image1) = createRefs()
            // A createRefs result can be destructured into at most sixteen references, so the
            // nineteen refs are split across three calls.
            val (button_up, button_down, button_left, button_right, button_a, button_b, button_x, button_y,
                button_l1, button_l2, button_r1, button_r2, button_minus, button_plus, button_l3, button_r3) = createRefs()
            val (button_cap, button_home) = createRefs()
            // Every key starts at Offset(0, 0), which the Canvas treats as "not yet positioned";
            // the map is rebuilt on each composition, but remember keeps only the first one.
            val allGamepadKeys = mapOf(
                GamepadKey.L1 to Offset(0f, 0f),
                GamepadKey.L2 to Offset(0f, 0f),
                GamepadKey.R1 to Offset(0f, 0f),
                GamepadKey.R2 to Offset(0f, 0f),
                GamepadKey.L3 to Offset(0f, 0f),
                GamepadKey.R3 to Offset(0f, 0f),
                GamepadKey.Home to Offset(0f, 0f),
                GamepadKey.CAP to Offset(0f, 0f),
                GamepadKey.Minus to Offset(0f, 0f),
                GamepadKey.Plus to Offset(0f, 0f),
                GamepadKey.Up to Offset(0f, 0f),
                GamepadKey.Down to Offset(0f, 0f),
                GamepadKey.Left to Offset(0f, 0f),
                GamepadKey.Right to Offset(0f, 0f),
                GamepadKey.A to Offset(0f, 0f),
                GamepadKey.B to Offset(0f, 0f),
                GamepadKey.X to Offset(0f, 0f),
                GamepadKey.Y to Offset(0f, 0f)
            )
            // Held as state so that each button's positioning callback can replace the map and
            // invalidate the Canvas drawing that reads it.
            val gamepadKeyCenters = remember {
                mutableStateOf(allGamepadKeys)
            }
            // Zero in these three holders means the matching layout callback has not run yet.
            val imageCenterInWindow = remember { mutableStateOf(Offset.Zero) }
            val imageSize = remember { mutableStateOf(IntSize.Zero) }
            val canvasOriginInWindow = remember { mutableStateOf(Offset.Zero) }
            // Pixels per dp, so using it as strokeWidth gives a line one dp thick; at density 2.75
            // the line is 2.75 px wide.
            val density = LocalDensity.current.density

            Image(
                painter = painterResource(imageId),
                contentDescription = null,
                modifier = Modifier
                    .constrainAs(image1) {
                        // Every button below is anchored to this image's left or right edge, so
                        // the image's size and position decide where all the buttons land.
                        centerTo(parent)
                    }
                    .onGloballyPositioned { coordinates ->
                                   // 使用坐标的实际位置信息，而不是可能不准确的布局边界信息
                                   val positionInWindow = coordinates.positionInWindow()
                                   // Example: window position (100, 200) with size 400×300 gives a
                                   // centre of (300, 350).
                                   val width = coordinates.size.width
                                   val height = coordinates.size.height

                                   // 更新图像中心坐标
                                   imageCenterInWindow.value = Offset(
                                          positionInWindow.x + width / 2f,
                                          positionInWindow.y + height / 2f
                                   )
                                   // Stored only so the Canvas can skip drawing until the image
                                   // has been measured.
                                   imageSize.value = coordinates.size
                               }
            )

            // 绘制连接线
            Canvas(modifier = Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
                canvasOriginInWindow.value = coordinates.positionInWindow()
            }) {
                // A zero size means the image's callback has not fired, so there is no start point
                // to draw from.
                if (imageSize.value == IntSize.Zero) return@Canvas
                // Walks the same list as the button loop below, so a line can only end at a key
                // that also has a button.
                uiState.keyChangeList.forEach { keyConfig ->
                    val gamepadKey = JoyMiSDKAdapter.convertToGamepadKey(keyConfig.key)
                    // Keys that convertToGamepadKey maps to null get neither a line nor a button.
                    if (gamepadKey != null) {
                        val keyButtonCenter = gamepadKeyCenters.value[gamepadKey] ?: Offset.Zero
                        // Skips keys whose centre is still the initial (0, 0); a real window
                        // centre of exactly (0, 0) would also be skipped.
                        if (keyButtonCenter != Offset.Zero && imageCenterInWindow.value != Offset.Zero) {
                            // 直接使用图像中心作为起点
                            val startPoint = imageCenterInWindow.value - canvasOriginInWindow.value
                            val endPoint = keyButtonCenter - canvasOriginInWindow.value
                            // Fifty percent white, so the lines stay behind the image and the
                            // buttons visually.
                            val lineColor = Color.White.copy(alpha = 0.5f)

                            drawLine(
                                color = lineColor,
                                start = startPoint,
                                end = endPoint,
                                strokeWidth = density
                            )
                        }
                    }
                }
            }

            // 为每个按键配置添加按钮
            uiState.keyChangeList.forEach { keyConfig ->
                val gamepadKey = JoyMiSDKAdapter.convertToGamepadKey(keyConfig.key)
                if (gamepadKey != null) {
                    // 根据当前设备和按键类型选择合适的布局元素
                    val buttonModifier = if (CommonBluetoothManager.currentConnectedDevice?.pid == "2000") {
                        when (gamepadKey) {
                            GamepadKey.A -> Modifier.constrainAs(button_a) {
                                start.linkTo(image1.end)
                                // The bias places the button between the image's top and bottom
                                // edges: for a 300 px image and a 60 px button, 0.4 puts the
                                // button's top 0.4 × 240 = 96 px below the image's top.
                                centerVerticallyTo(image1, 0.4f)
                            }

                            GamepadKey.B -> Modifier.constrainAs(button_b) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, 0.6f)
                            }

                            // Direction keys stack on the left side from Up at 0.2 down to Right
                            // at 0.8.
                            GamepadKey.Up -> Modifier.constrainAs(button_up) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.2f)
                            }

                            GamepadKey.Down -> Modifier.constrainAs(button_down) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.4f)
                            }

                            GamepadKey.Left -> Modifier.constrainAs(button_left) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.6f)
                            }

                            GamepadKey.Right -> Modifier.constrainAs(button_right) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.8f)
                            }

                            else -> Modifier
                        }
                    } else {
                        // Compared with == true, so a missing device or a null flag counts as the
                        // non-Xbox layout.
                        val isXboxLayout = CommonBluetoothManager.currentConnectedDevice?.isXboxLayout == true
                        when (gamepadKey) {
                            GamepadKey.A -> Modifier.constrainAs(button_a) {
                                start.linkTo(image1.end)
                                // Right-side face buttons from top to bottom: Xbox layout gives Y
                                // 0.3, B 0.45, X 0.55, A 0.7; otherwise X 0.3, A 0.45, Y 0.55, B
                                // 0.7.
                                centerVerticallyTo(image1, if (isXboxLayout) 0.7f else 0.45f)
                            }

                            GamepadKey.B -> Modifier.constrainAs(button_b) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, if (isXboxLayout) 0.45f else 0.7f)
                            }

                            GamepadKey.Up -> Modifier.constrainAs(button_up) {
                                end.linkTo(image1.start)
                                // Left-side directions from top to bottom: Up 0.3, Left 0.45,
                                // Right 0.55, Down 0.7.
                                centerVerticallyTo(image1, 0.3f)
                            }

                            GamepadKey.Down -> Modifier.constrainAs(button_down) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.7f)
                            }

                            GamepadKey.Left -> Modifier.constrainAs(button_left) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.45f)
                            }

                            GamepadKey.Right -> Modifier.constrainAs(button_right) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.55f)
                            }

                            GamepadKey.X -> Modifier.constrainAs(button_x) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, if (isXboxLayout) 0.55f else 0.3f)
                            }

                            GamepadKey.Y -> Modifier.constrainAs(button_y) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, if (isXboxLayout) 0.3f else 0.55f)
                            }

                            // Shoulder keys mirror each other: L2 and R2 at bias 0 align with the
                            // image top, and L1 and R1 sit just below at 0.15.
                            GamepadKey.L1 -> Modifier.constrainAs(button_l1) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.15f)
                            }

                            GamepadKey.L2 -> Modifier.constrainAs(button_l2) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0f)
                            }

                            GamepadKey.R1 -> Modifier.constrainAs(button_r1) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, 0.15f)
                            }

                            GamepadKey.R2 -> Modifier.constrainAs(button_r2) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, 0f)
                            }

                            // Minus on the left and Plus on the right share 0.8, leaving 0.9 for
                            // L3 and R3 and 1 for CAP and Home.
                            GamepadKey.Minus -> Modifier.constrainAs(button_minus) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.8f)
                            }

                            GamepadKey.Plus -> Modifier.constrainAs(button_plus) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, 0.8f)
                            }

                            GamepadKey.CAP -> Modifier.constrainAs(button_cap) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 1f)
                            }

                            // Bias 1 aligns the button's bottom with the image's bottom edge.
                            GamepadKey.Home -> Modifier.constrainAs(button_home) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, 1f)
                            }

                            GamepadKey.R3 -> Modifier.constrainAs(button_r3) {
                                start.linkTo(image1.end)
                                centerVerticallyTo(image1, 0.9f)
                            }

                            GamepadKey.L3 -> Modifier.constrainAs(button_l3) {
                                end.linkTo(image1.start)
                                centerVerticallyTo(image1, 0.9f)
                            }

                            else -> Modifier
                        }
                    }

                    // 创建并记录按键的位置信息
                    GamepadKeyButton(
                        modifier = buttonModifier
                            .onGloballyPositioned { coordinates ->
                                val currentPositionInWindow = coordinates.positionInWindow()
                                // Example: a button at window (40, 500) sized 120×60 records a
                                // centre of (100, 530).
                                val currentWidth = coordinates.size.width
                                val currentHeight = coordinates.size.height
                                // A new map is built and assigned instead of being changed in
                                // place, because the state only notices assignment. With the
                                // default structural equality, an unchanged centre yields an equal
                                // map and causes no extra redraw.
                                gamepadKeyCenters.value = gamepadKeyCenters.value.toMutableMap().apply {
                                    put(
                                        gamepadKey, Offset(
                                            currentPositionInWindow.x + currentWidth / 2f,
                                            currentPositionInWindow.y + currentHeight / 2f
                                        )
                                    )
                                }
                            },
                        key = gamepadKey,
                        text = JoyMiConfigUtils.getTouchConfigDisplayText(
                            LocalContext.current, keyConfig
                        ),
                        onClick = {
                            onClickGamepadKey(keyConfig)
                        }
                    )
                }
            }
        }
    }
}
