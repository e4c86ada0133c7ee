/*
 * Shows a page in a web view beneath an app bar, with a progress bar while it loads. WebViewScreen
 * holds two pieces of state. showWebView is set after a one-second delay. progress is pushed up
 * from the web view's chrome client through a callback. The bar hides once progress reaches 100,
 * and a preview renders the screen with a controller built from the local context.
 */
package top.cydatec.android.client.ui.screen

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import top.cydatec.android.client.ui.components.AppBar
import top.cydatec.android.client.ui.theme.IINETheme
import top.cydatec.android.client.ui.theme.themeColor

@Composable
fun WebViewScreen(
    modifier: Modifier = Modifier,
    navController: NavController,
    url: String = "",
    title: String = ""
) {
    // Starts false, so the web view is not composed until the launched effect sets it.
    var showWebView by remember { mutableStateOf(false) }
    // Percent from 0 to 100. It stays 0 until the web view exists, so an empty bar shows during
    // the delay.
    var progress by remember { mutableIntStateOf(0) }
    IINETheme {
        Column(
            modifier = modifier
                .background(Color.White)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppBar(
                title = title,
                onBack = {
                    navController.navigateUp()
                }
            )
            // For example, progress 40 fills the bar to 0.4. At exactly 100 the bar is removed.
            if (progress < 100) {
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = themeColor,
                )
            }
            // Delay the web view so the screen appears before the page starts loading
            LaunchedEffect(Unit) {
                // Keyed on Unit, so recomposition does not restart the delay; it runs again only
                // when the screen re-enters composition.
                delay(1000)
                showWebView = true
            }
            if (showWebView) {
                // Each callback writes state, which recomposes the column to move or remove the
                // bar.
                WebView(url = url, onProgressChanged = { progress = it })
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebView(
    modifier: Modifier = Modifier,
    url: String,
    onProgressChanged: (Int) -> Unit = {}
) {
    // With no update block the factory runs only once, so a later change to url does not reload
    // the page.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        onProgressChanged(newProgress)
                    }
                }
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    allowContentAccess = true
                    allowFileAccess = true
                    setSupportZoom(true)
                }
                // Transparent, so the column's white background shows until the page paints.
                setBackgroundColor(0x00000000)
                loadUrl(url)
            }
        }
    )
}

@Preview(
    name = "WebViewScreen",
)
@Composable
fun WebViewScreenPreview() {
    val context = LocalContext.current
    // Title keeps its empty default, so the app bar shows no text here.
    WebViewScreen(
        navController = NavController(context),
        url = "https://preview.example"
    )
}
