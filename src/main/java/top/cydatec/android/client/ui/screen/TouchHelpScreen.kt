/*
 * Shows the touch mode tutorial as one full-width image under an app bar. It picks the Chinese or
 * the English picture from the device's first locale.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.components.AppBar

/**
 * 触摸配置帮助页：显示触摸模式的使用教程图（中文环境用中文图，其它语言用英文图）。
 */
@Composable
fun TouchHelpScreen(onBackClick: () -> Unit) {
    // Only the language code of the first, preferred locale is checked. Any zh variant, such as
    // zh-CN or zh-TW, gets the Chinese image, and every other language gets the English one.
    val isChinese = LocalConfiguration.current.locales[0].language == "zh"
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        AppBar(title = stringResource(R.string.text_usage_tutorial), onBack = onBackClick)
        // FillWidth scales the picture to the screen width and keeps its aspect ratio.
        // verticalScroll lets a tutorial taller than the screen be scrolled.
        Image(
            painter = painterResource(
                if (isChinese) R.drawable.android_touch_mode_tutorial else R.drawable.android_touch_mode_tutorial_en
            ),
            contentDescription = stringResource(R.string.text_usage_tutorial),
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            contentScale = ContentScale.FillWidth
        )
    }
}
