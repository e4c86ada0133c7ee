/*
 * Draws a square chart whose polyline runs from the bottom-left corner through two draggable dots
 * to the top-right corner. Dot positions live in two state variables as canvas pixels, while
 * callers give and receive chart units from 0 to CHART_WIDTH with y growing upward. The
 * LaunchedEffect converts incoming points to pixels, drag handlers move and clamp the pixels, and
 * convertToPoint turns them back into chart units. The callback fires only when a drag ends, not
 * on every move.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Chart units span both axes and divide the canvas width to give the scale; a 510 px canvas gives
 * scale 2, so chart point (85, 85) lands at pixel (170, 340).
 */
const val CHART_WIDTH = 255f
const val DOT_WIDTH = 13
const val LINE_WIDTH = 3

@Composable
fun DraggableLineChart(
    modifier: Modifier = Modifier,
    initPoints: Pair<IntOffset, IntOffset> = Pair(IntOffset(85, 85), IntOffset(170, 170)),
    onPointsChanged: ((IntOffset, IntOffset) -> Unit)? = null
) {
    // Stays zero until onSizeChanged reports the laid-out size, so scale is 0 and both dots sit at
    // the origin until then.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    var offset1State by remember { mutableStateOf(Offset.Zero) }
    var offset2State by remember { mutableStateOf(Offset.Zero) }

    // Recomputes only when canvasSize changes, because it reads that state.
    val scale by remember { derivedStateOf { canvasSize.width / CHART_WIDTH } }
    val lineColor = Color.White.copy(alpha = 0.2f)
    val dotColor = Color.White

    // Places the dots when initPoints changes and again once the canvas has its size. Chart y is
    // flipped because chart y grows upward while canvas y grows downward.
    LaunchedEffect(initPoints, canvasSize) {
        // Scale comes from the width while the flip uses the height; the aspectRatio(1f) box below
        // makes these two sizes the same here.
        offset1State = Offset(
            initPoints.first.x * scale,
            canvasSize.height - initPoints.first.y * scale
        )
        offset2State = Offset(
            initPoints.second.x * scale,
            canvasSize.height - initPoints.second.y * scale
        )
    }

    val density = LocalDensity.current.density

    // onSizeChanged writes canvasSize, which updates scale and restarts the effect above, so the
    // dots are placed once a real size exists.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .fillMaxSize()
            .background(Color.White.copy(alpha = 0.1f))
            .onSizeChanged { size -> canvasSize = size },
        contentAlignment = Alignment.TopStart
    ) {
        // Draws three segments: bottom-left corner to dot 1, dot 1 to dot 2, and dot 2 to the
        // top-right corner.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawLine(
                color = lineColor,
                start = Offset(0f, size.height),
                end = offset1State,
                strokeWidth = LINE_WIDTH.dp.toPx(),
            )
            drawLine(
                color = lineColor,
                start = offset1State,
                end = offset2State,
                strokeWidth = LINE_WIDTH.dp.toPx()
            )
            drawLine(
                color = lineColor,
                start = offset2State,
                end = Offset(size.width, 0f),
                strokeWidth = LINE_WIDTH.dp.toPx()
            )
        }

        // 第一个控制点
        Box(
            modifier = Modifier
                .offset {
                    // Subtracts half the dot size in pixels (dp times density) so the circle is
                    // centred on the point; at density 2 that is 13 px.
                    IntOffset(
                        offset1State.x.toInt() - (DOT_WIDTH * density / 2).toInt(),
                        offset1State.y.toInt() - (DOT_WIDTH * density / 2).toInt()
                    )
                }
                .size(DOT_WIDTH.dp)
                .clip(CircleShape)
                .background(dotColor)
                .pointerInput(Unit) {
                    // Drags clamp dot 1 between the left edge and dot 2 on x, and between dot 2
                    // and the bottom edge on y, so it stays left of and below dot 2 on screen. If
                    // the start points break that order, the range is empty and coerceIn throws.
                    // Ending the drag reports both dots in chart units.
                    detectDragGestures(
                        onDragEnd = {
                            onPointsChanged?.invoke(
                                offset1State.convertToPoint(scale),
                                offset2State.convertToPoint(scale)
                            )
                        },
                        onDrag = { _, dragAmount ->
                            offset1State = Offset(
                                offset1State.x.plus(dragAmount.x).coerceIn(0f, offset2State.x),
                                offset1State.y.plus(dragAmount.y)
                                    .coerceIn(offset2State.y, canvasSize.height.toFloat())
                            )
                        }
                    )
                }
        )

        // 第二个控制点
        Box(
            modifier = Modifier
                .offset {
                    IntOffset(
                        offset2State.x.toInt() - (DOT_WIDTH * density / 2).toInt(),
                        offset2State.y.toInt() - (DOT_WIDTH * density / 2).toInt()
                    )
                }
                .size(DOT_WIDTH.dp)
                .clip(CircleShape)
                .background(dotColor)
                .pointerInput(Unit) {
                    // Mirrors dot 1: x is held between dot 1 and the right edge, and y between the
                    // top edge and dot 1. This keeps dot 2 above and to the right of dot 1 on
                    // screen.
                    detectDragGestures(
                        onDragEnd = {
                            onPointsChanged?.invoke(
                                offset1State.convertToPoint(scale),
                                offset2State.convertToPoint(scale)
                            )
                        },
                        onDrag = { _, dragAmount ->
                            offset2State = Offset(
                                offset2State.x.plus(dragAmount.x)
                                    .coerceIn(offset1State.x, canvasSize.width.toFloat()),
                                offset2State.y.plus(dragAmount.y).coerceIn(0f, offset1State.y)
                            )
                        }
                    )
                }
        )
    }
}

/**
 * Renders the chart with its default points and no callback, so drags only move the dots.
 */
@Composable
fun DraggableLineChartPreview() {
    DraggableLineChart(
        initPoints = Pair(IntOffset(85, 85), IntOffset(170, 170)),
    )
}

// Maps a canvas position back to chart coordinates (origin bottom-left, CHART_WIDTH units).
fun Offset.convertToPoint(scale: Float): IntOffset = IntOffset(
    (x / scale).toInt(),
    (CHART_WIDTH - y / scale).toInt()
)
