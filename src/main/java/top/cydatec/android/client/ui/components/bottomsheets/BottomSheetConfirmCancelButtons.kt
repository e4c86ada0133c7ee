/*
 * Draws a horizontally centered row of two 100 by 40 dp rounded buttons, with a light grey one
 * calling onCancel and a theme-colored one calling onConfirm, plus an IDE preview with default
 * arguments.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Both callbacks default to empty lambdas, so a caller may omit either; that button still renders
 * but does nothing when tapped.
 */
@Composable
fun BottomSheetConfirmCancelButtons(
    modifier: Modifier = Modifier,
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit = {},
) {
    // The row fills the parent's width so that spacedBy can center the pair: two 100 dp buttons
    // plus the 13 dp gap take 213 dp in the middle.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(13.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // The cancel button comes first, so it sits left of confirm.
        Button(
            onClick = onCancel,
            modifier = Modifier.size(width = 100.dp, height = 40.dp),
            shape = RoundedCornerShape(5.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF5F5F5),
            )
        ) {
            Text(
                text = "取消",
                fontSize = 16.sp,
                color = Color(0xFF333333),
            )
        }
        Button(
            onClick = onConfirm,
            modifier = Modifier.size(width = 100.dp, height = 40.dp),
            shape = RoundedCornerShape(5.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = themeColor,
            ),
        ) {
            Text(
                text = "确定",
                fontSize = 16.sp,
                color = Color.White,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun BottomSheetConfirmCancelButtonsPreview() {
    BottomSheetConfirmCancelButtons()
}
