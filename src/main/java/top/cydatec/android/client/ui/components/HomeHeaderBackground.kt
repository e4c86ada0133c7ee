/*
 * Draws the home screen's 350dp header backdrop from two stacked boxes, each clipped by a custom
 * Shape that keeps the area above a bottom curve built from cubic Béziers. The red layer, filled
 * with a stretched dotted drawable, is drawn first. The dark layer, holding a blurred, dimmed
 * device image and a hand graphic, is drawn over it. Because the dark curve sits higher than the
 * red one, a red strip stays visible between them and widens toward the right.
 */
package top.cydatec.android.client.ui.components

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.viewmodel.HomeUIState

/**
 * 首页头部背景
 * 由两层按曲线裁剪的色带叠加而成。
 *
 * @param modifier 修饰符
 * @param uiState HomeUIState 包含需要展示的设备形象资源
 */
@Composable
fun HomeHeaderBackground(
    modifier: Modifier = Modifier,
    uiState: HomeUIState = HomeUIState()
) {
    // 第一层形状：顶层深色装饰带
    val firstShape = object : Shape {
        // Vertical offsets are dp values converted to pixels through density, while x control
        // points are fractions of the width, so the curve stretches horizontally but keeps its
        // vertical depth in dp.
        override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
            val w = size.width
            val h = size.height
            val yOffset = h - 30f * density.density
            // For a 350dp box at density 2, h is 700px, yOffset is 640px and peakY is 430px, so
            // the right end of the curve sits 135dp above the bottom.
            val peakY = yOffset - 105f * density.density

            val path = Path().apply {
                // 横坐标按宽度比例计算
                moveTo(0f, 0f)
                lineTo(0f, yOffset)
                // 谷底
                cubicTo(
                    0f, yOffset,
                    0.1034f * w, yOffset + 7f * density.density,
                    0.2386f * w, yOffset + 7f * density.density
                )
                // 上升
                cubicTo(
                    0.3292f * w, yOffset + 7f * density.density,
                    0.43464f * w, yOffset + 2f * density.density,
                    0.5346f * w, yOffset - 8f * density.density
                )
                // Each segment starts where the previous one ended, so the curve has no gaps. The
                // first segment's start control point equals its start point, which makes the join
                // with the left edge a plain corner.
                cubicTo(
                    0.62696f * w, yOffset - 17.5f * density.density,
                    0.7196f * w, yOffset - 30.5f * density.density,
                    0.7933f * w, yOffset - 46f * density.density
                )
                // 终点
                cubicTo(
                    0.9186f * w, yOffset - 72.5f * density.density,
                    w, peakY,
                    w, peakY
                )
                // Going up the right edge and back along the top closes the area above the curve,
                // which is the area the clip keeps.
                lineTo(w, 0f)
                lineTo(0f, 0f)
                close()
            }
            return Outline.Generic(path)
        }
    }

    // 第二层形状：底层红色饱和带
    val secondShape = object : Shape {
        // Built the same way as the dark shape, but lower and flatter: it starts 20dp above the
        // bottom and ends 100dp above it, versus 30dp and 135dp. This leaves 10dp of red showing
        // at the left and 35dp at the right.
        override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
            val w = size.width
            val h = size.height
            val yOffset = h - 20f * density.density

            val path = Path().apply {
                moveTo(0f, 0f)
                lineTo(0f, yOffset)
                // 谷底与上升
                cubicTo(
                    0f, yOffset,
                    0.27f * w, yOffset + 15f * density.density,
                    0.52f * w, yOffset - 5f * density.density
                )
                // 下降 和 尾部
                cubicTo(
                    0.616f * w, yOffset - 12.69f * density.density,
                    0.7084f * w, yOffset - 23.08f * density.density,
                    0.7866f * w, yOffset - 36f * density.density
                )
                // 终点
                cubicTo(
                    0.9119f * w, yOffset - 56.69f * density.density,
                    w, yOffset - 80f * density.density,
                    w, yOffset - 80f * density.density
                )
                lineTo(w, 0f)
                lineTo(0f, 0f)
                close()
            }
            return Outline.Generic(path)
        }
    }

    // Children draw in declaration order, so the dark layer covers the red one wherever their
    // shapes overlap. Swapping them would hide the dark band's curve.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(350.dp), // 定义容器高度

        contentAlignment = Alignment.TopStart
    ) {
        // 第一层：底层红色饱和带
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(secondShape)
                .background(Color.Red)
        ) {
            // 在裁剪容器内填充无缝背景图
            Image(
                painter = painterResource(id = R.drawable.bg_home_dots),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }

        // 第二层：顶层深色装饰带
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(firstShape)
                .background(Color(0xFF282526))
        ) {
            // 设备形象模糊层
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .blur(80.dp)
            ) {
                /**
                 * 设备形象
                 * 模糊效果仅在 Android 12 及以上生效，低版本不显示。
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The image is anchored at bottom centre and scaled twice about its own
                    // centre, so it extends past its slot; the enclosing clips trim it to the dark
                    // shape.
                    Image(
                        painter = painterResource(id = uiState.deviceImage),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            // 缩放倍率
                            .scale(2f),
                    )
                }

                // Placed after the device image inside the blurred box, this 60% black layer dims
                // it. Below Android 12 it is the only child, giving a flat darkened fill.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(0.6f) // 整体透明度
                        .background(Color.Black)
                )
            }
            /**
             * 装饰手掌剪影
             * 位于右下角。
             */
            Image(
                painter = painterResource(id = R.drawable.ic_home_hand),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(
                        y = (-45).dp
                    ),
            )
        }
    }
}

/**
 * 预览
 */
@Preview(showBackground = true)
@Composable
fun HomeHeaderBackgroundPreview() {
    // Uses the default HomeUIState, so the preview shows whatever deviceImage that default holds.
    HomeHeaderBackground()
}
