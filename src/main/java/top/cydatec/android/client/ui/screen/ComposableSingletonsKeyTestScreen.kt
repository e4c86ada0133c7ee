/*
 * Provides a single composable lambda that draws a white disc, stored at file level so one
 * instance serves as slot content.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color

/**
 * The clip must come before background, or the white fill would cover the whole rectangle instead
 * of the circle.
 */
val keyTestCircleBackgroundLambda: @Composable () -> Unit = {
    Box(modifier = Modifier
        .fillMaxSize()
        .clip(CircleShape)
        .background(Color.White))
}
