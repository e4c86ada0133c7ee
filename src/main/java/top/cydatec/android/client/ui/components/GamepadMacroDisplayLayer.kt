/*
 * Shows a back-view gamepad image, a label naming the selected macro key, and a white line from
 * that key on the image to the label. The selected entry is looked up by index, and its key type
 * is matched against the BACK-side key positions to get a center point given as a fraction of the
 * image size. The Image and the Text report their measured position and size into remembered state
 * through onGloballyPositioned. The line and the label placement therefore settle only after a
 * first layout pass and a recomposition.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import kotlin.collections.getOrNull
import top.cydatec.android.client.R
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.ui.viewmodel.MacroKeyType

@Composable
fun MacroGamepadDisplay(
    modifier: Modifier = Modifier,
    macroKeyIndexes: List<Pair<MacroKeyType, Int>> = emptyList(),
    selectedMacroIndex: Int = 0,
    keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = emptyMap(),
    imageId:Int = R.drawable.gamepad_1002_2016_back
) {
    Box(
        modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart
    ) {
        ConstraintLayout(modifier = Modifier.align(Alignment.Center)) {
            val (gamepadRef, canvasRef, textRef) = createRefs()

            // 存储当前按键中心坐标
            var currentKeyCenter by remember { mutableStateOf(Offset.Zero) }

            var imagePosition by remember { mutableStateOf(Offset.Zero) }
            var imageSize by remember { mutableStateOf(IntSize.Zero) }
            var textPosition by remember { mutableStateOf(Offset.Zero) }
            var textSize by remember { mutableIntStateOf(0) }

            // 直接根据selectedMacroIndex计算当前宏按键ID
            val currentMacroKeyId = macroKeyIndexes.getOrNull(selectedMacroIndex)
            // 获取设备像素密度
            val density = LocalDensity.current.density

            // 只处理当前选中的宏按键
            keyPositions[GamepadKeySide.BACK]?.forEach { keyPosition ->
                // 匹配当前选中的宏按键ID
                if (keyPosition.key == currentMacroKeyId?.first?.toGamepadKey()) {
                    // 更新按键中心坐标
                    currentKeyCenter = keyPosition.centerPoint
                }
            }

            // Half the label width in pixels, converted to dp. Because textSize is an Int, the
            // division by 2 is integer division: 81px gives 40, and at density 2.75 that becomes
            // about 14.5dp.
            val centerWidthPosition = textSize / 2 / density
            // Image width in dp, used for the label's start margin. It is zero until the image has
            // been measured.
            val imageSizeWidth = when {
                imageSize.width > 0 -> {
                    imageSize.width / density
                }

                else -> {
                    0f // 初始化时暂时隐藏
                }
            }

            // 计算点的绝对位置（像素）
            val point = Offset(
                x = imagePosition.x + currentKeyCenter.x * imageSize.width,
                y = imagePosition.y + currentKeyCenter.y * imageSize.height
            )
            Image(
                painter = painterResource(id = imageId), contentDescription = null, modifier = Modifier
                    .constrainAs(gamepadRef) {
                        centerHorizontallyTo(parent)
                        top.linkTo(parent.top, 30.dp)
                    }
                    .onGloballyPositioned { layoutCoordinate ->
                        imagePosition = layoutCoordinate.positionInParent()
                        // Stored in pixels. The point calculation and the imageSizeWidth
                        // conversion both read it.
                        imageSize = layoutCoordinate.size
                    },
            )

            // Both endpoints come from positionInParent, so they share the ConstraintLayout's
            // coordinate frame. The line ends 20px above the label's center.
            Canvas(modifier = Modifier.fillMaxWidth()) {
                drawLine(
                    color = Color.White, start = point, end = textPosition.copy(y = textPosition.y - 20f)
                )
            }

            Text(
                text = currentMacroKeyId?.first?.toString() ?: "", modifier = Modifier
                    .constrainAs(textRef) {
                        bottom.linkTo(gamepadRef.bottom, 2.dp)
                        // The key's x position in dp minus half the label width, so the label is
                        // centered under the key. With 0.25, a width of 290.9dp and 14.5dp, the
                        // margin is about 58.2dp.
                        start.linkTo(gamepadRef.start, (currentKeyCenter.x * imageSizeWidth - centerWidthPosition).dp)
                    }
                    .onGloballyPositioned {
                        textSize = it.size.width
                        val positionInParent = it.positionInParent()
                        // The label's center in pixels. It serves as the line's end, shifted
                        // upward by the Canvas.
                        textPosition = Offset(
                            x = positionInParent.x + it.size.width / 2, y = positionInParent.y + it.size.height / 2
                        )
                    }, color = Color.White, fontSize = 13.sp
            )
        }
    }
}
