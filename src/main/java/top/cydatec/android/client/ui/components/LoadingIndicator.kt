/*
 * Two busy overlays share one private container. LoadingIndicator puts an indeterminate spinner
 * and text in it, ProgressIndicator a ring filled by a percentage. BusyOverlay draws nothing while
 * not visible; otherwise it covers the screen with a translucent black scrim and centres a dark
 * rounded card holding the given content.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Full-screen busy overlay: while visible it dims the screen, swallows taps and shows a spinner
 * with text.
 */
@Composable
fun LoadingIndicator(
    visible: Boolean,
    text: String,
) {
    BusyOverlay(visible = visible) {
        CircularProgressIndicator(modifier = Modifier.size(40.dp), color = themeColor)
        Text(text = text, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * Like LoadingIndicator, but the ring shows how far a task has come: state is a percentage
 * (0 to 100) and message the text under it.
 */
@Composable
fun ProgressIndicator(
    visible: Boolean,
    state: Int,
    message: String,
) {
    BusyOverlay(visible = visible) {
        // The fraction is state / 100f, so 45 fills 0.45 of the ring; the faint white track shows
        // the unfilled part.
        CircularProgressIndicator(
            progress = { state / 100f },
            modifier = Modifier.size(40.dp),
            color = themeColor,
            trackColor = Color.White.copy(alpha = 0.2f),
        )
        Text(text = message, color = Color.White, fontSize = 14.sp)
    }
}

@Composable
private fun BusyOverlay(visible: Boolean, content: @Composable () -> Unit) {
    // Returning early removes the overlay from composition, so taps reach the screen below again.
    if (!visible) return
    // The empty clickable consumes every tap on the scrim so controls underneath cannot be used;
    // indication = null shows no ripple, and the remembered interaction source keeps the same
    // instance across recompositions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // Centres the items horizontally and keeps 12 dp between the indicator and its text.
        Column(
            modifier = Modifier
                .background(Color(0xFF282425), RoundedCornerShape(10.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Content runs inside the Column, so its items stack vertically in call order.
            content()
        }
    }
}
