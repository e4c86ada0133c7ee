/*
 * Draws a full-width title row for a bottom sheet. It has a close icon at the start edge that
 * calls onClose, then either a bold centered title or a caller-supplied center slot, and a caller
 * slot at the end edge. All three share one Box, so they overlap rather than push each other
 * aside.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import top.cydatec.android.client.R

@Composable
fun BottomSheetTitleBar(
    modifier: Modifier = Modifier,
    title: String = "",
    onClose: () -> Unit = { },
    centerComposable: (@Composable BoxScope.() -> Unit)? = null,
    rightComposable: @Composable BoxScope.() -> Unit = { }
) {
    // fillMaxWidth comes after the caller's modifier, so the row always spans the available width.
    // Each child is positioned only by its own align call.
    Box(modifier = modifier.fillMaxWidth()) {
        // ContentScale.None draws the icon at its own size inside the 40dp clickable area, without
        // scaling it.
        Image(
            painter = painterResource(id = R.drawable.ic_setting_sheet_close),
            contentDescription = "close",
            modifier = Modifier
                .padding(start = 8.dp)
                .size(40.dp)
                .align(Alignment.CenterStart)
                .clickable(onClick = onClose),
            contentScale = ContentScale.None
        )

        // A custom center slot replaces the title text
        if (centerComposable != null) {
            // The slot runs in this BoxScope with no alignment applied, so it must align itself.
            centerComposable()
        } else {
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(vertical = 20.dp),
                color = Color(0xFF333333),
                fontWeight = FontWeight.Bold,
            )
        }

        // The wrapping Box pins the end slot to the end, even though the lambda sets no alignment.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            rightComposable()
        }
    }
}

@Preview(showBackground = true)
@Composable
fun BottomSheetTitleBarPreview() {
    BottomSheetTitleBar(
        title = "Change Settings"
    )
}
