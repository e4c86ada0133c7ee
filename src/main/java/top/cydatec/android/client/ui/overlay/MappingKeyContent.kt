package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BoxScope.MappingKeyContent(
    keyValue: Int,
    label: String,
) {
    // Crosshair marker for the two special key values
    if (keyValue == 262144 || keyValue == 524288) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // With a 50px box, the arms end 22px from the centre and the ring sits at 16px.
            val indicatorRadius = size.minDimension * 0.44f
            val gapRadius = size.minDimension * 0.32f
            val centerX = center.x
            val centerY = center.y
            val strokeWidth = 1.dp.toPx()
            val color = Color.Red
            // The four arms start at the ring, so the centre inside the circle stays clear.
            drawLine(color, Offset(centerX, centerY - indicatorRadius), Offset(centerX, centerY - gapRadius))
            drawLine(color, Offset(centerX, centerY + gapRadius), Offset(centerX, centerY + indicatorRadius))
            drawLine(color, Offset(centerX - indicatorRadius, centerY), Offset(centerX - gapRadius, centerY))
            drawLine(color, Offset(centerX + gapRadius, centerY), Offset(centerX + indicatorRadius, centerY))
            drawCircle(color, radius = gapRadius, style = Stroke(width = strokeWidth))
        }
    }

    // This is drawn after the Canvas, so the label sits over the crosshair, on one line only.
    Text(
        text = label,
        color = Color.White,
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}
