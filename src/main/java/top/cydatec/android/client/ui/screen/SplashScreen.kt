/*
 * Shows a centred splash icon on a white screen and calls onTimeout once, 1500 milliseconds after
 * first composition.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay
import top.cydatec.android.client.R

/** How long the splash stays before [SplashScreen] calls onTimeout. */
private const val SPLASH_WAIT_TIME_MILLIS = 1500L

/**
 * 启动过场页：显示启动图标，等待片刻后调用 onTimeout。
 */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // The latest onTimeout is called even if a new lambda arrives while waiting.
    val currentOnTimeout by rememberUpdatedState(onTimeout)
    // Keyed on Unit, the wait starts once per entry into composition and is not restarted by
    // recomposition. Leaving composition cancels the delay, so onTimeout is then not called.
    LaunchedEffect(Unit) {
        delay(SPLASH_WAIT_TIME_MILLIS)
        currentOnTimeout()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The image is decorative, so a null content description keeps accessibility services from
        // announcing it.
        Image(painter = painterResource(R.drawable.splash_icon), contentDescription = null)
    }
}
