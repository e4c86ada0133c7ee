/*
 * Builds the controls of a top drawer card and passes layout measurements and clicks back to the
 * caller through callbacks, without holding any state of its own. The outer column reports its
 * pixel height whenever its size changes. An empty fixed-height box reports its top and bottom
 * edges, measured relative to that column, so the caller can line content up against that band.
 * Clicks go to the caller's lambdas, except the image picker, which is started directly on the
 * launcher passed in. The locked flag disables every button, and the reset button also needs
 * active to be true.
 */
package top.cydatec.android.client.ui.screen

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

// Content of the top drawer card: the height-reporting column, the touch configure
// buttons, the position-reporting box, the hint text and the reset icon button.
@Composable
fun ColumnScope.TopDrawerCard(
    locked: Boolean,
    active: Boolean,
    onExportClick: () -> Unit,
    launcher: ActivityResultLauncher<String>,
    onEdgeLightClick: () -> Unit,
    onHeightChanged: (Int) -> Unit,
    onVerticalBoundsChanged: (Float, Float) -> Unit,
    onResetClick: () -> Unit,
) {
    // onSizeChanged reports the height in pixels, not dp, and covers this whole column: the button
    // row, the empty box and the hint row.
    Column(
        modifier = Modifier.onSizeChanged { onHeightChanged(it.height) }
    ) {
        // The 10dp vertical padding adds 20dp to the height reported above.
        Column(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(vertical = 10.dp)
        ) {
            // Three 100dp buttons with two 13dp gaps make this row 326dp wide.
            Row(
                horizontalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                // A click goes straight to onExportClick, under the touch_configure_close label.
                // While locked, the button keeps the same dark fill at half alpha.
                Button(
                    onClick = onExportClick,
                    modifier = Modifier.size(100.dp, 40.dp),
                    shape = RoundedCornerShape(5.dp),
                    enabled = !locked,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF161615),
                        disabledContainerColor = Color(0xFF161615).copy(alpha = 0.5f)
                    )
                ) {
                    Text(stringResource(R.string.touch_configure_close), color = Color.White, fontSize = 14.sp, maxLines = 2)
                }

                Button(
                    onClick = { launcher.launch("image/*") },
                    modifier = Modifier.size(100.dp, 40.dp),
                    shape = RoundedCornerShape(5.dp),
                    enabled = !locked,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF161615),
                        disabledContainerColor = Color(0xFF161615).copy(alpha = 0.5f)
                    )
                ) {
                    Text(stringResource(R.string.text_select_background), color = Color.White, fontSize = 14.sp, maxLines = 2)
                }

                // Uses themeColor instead of the dark fill. The 12sp font with a 10sp line height
                // allows up to five lines inside the fixed 40dp height.
                Button(
                    onClick = onEdgeLightClick,
                    modifier = Modifier.size(100.dp, 40.dp),
                    shape = RoundedCornerShape(5.dp),
                    enabled = !locked,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = themeColor,
                        disabledContainerColor = themeColor.copy(alpha = 0.5f)
                    )
                ) {
                    Text(stringResource(R.string.touch_configure_apply), color = Color.White, fontSize = 12.sp, maxLines = 5, lineHeight = 10.sp)
                }
            }
        }

        // Draws nothing; it only marks a band. onGloballyPositioned comes before padding, so the
        // reported bounds span the full 120dp, including the top padding.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(120.dp)
                .onGloballyPositioned {
                    // The y position is in pixels relative to the outer column. For example, a y
                    // of 140 with the 120dp box at density 2 reports (140, 380).
                    val top = it.positionInParent().y
                    onVerticalBoundsChanged(top, top + it.size.height.toFloat())
                }
                .padding(top = 10.dp)
        ) { }

        // The hint's 56dp side padding keeps the centered text clear of the reset button. That
        // button takes 48dp at the end edge: 40dp wide plus 8dp of padding.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.touch_configure_hint),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 56.dp, vertical = 12.dp),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            // Enabled only when not locked and active. The tint below repeats the same test,
            // giving 0.78 alpha when enabled and 0.35 otherwise, because the explicit tint does
            // not change with the enabled state.
            androidx.compose.material3.IconButton(
                onClick = onResetClick,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
                    .size(40.dp),
                enabled = !locked && active
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.action_custom_reset),
                    tint = Color.White.copy(
                        alpha = if (!locked && active) 0.78f else 0.35f
                    )
                )
            }
        }
    }
}
