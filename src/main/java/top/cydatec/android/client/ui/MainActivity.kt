package top.cydatec.android.client.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import top.cydatec.android.client.ui.screen.MainScreen
import top.cydatec.android.client.ui.screen.SplashScreen
import top.cydatec.android.client.ui.theme.IINETheme

/**
 * Request code that tags the notification permission request so its result can be matched in the
 * callback.
 */
private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1

/**
 * 负责设置全局 Compose 内容并初始化 [MainScreen] 导航界面。
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // 将 NavController 作用域提升至组合根位置
            val navController = rememberNavController()

            IINETheme {
                // 管理全局启动流程：先显示过场动画，再展示主界面
                var showSplash by rememberSaveable { mutableStateOf(true) }
                var intentHandled by rememberSaveable { mutableStateOf(false) }

                // Kept with rememberSaveable, so a dismissed splash is not shown again when the
                // activity is recreated from saved state.
                if (showSplash) {
                    SplashScreen { showSplash = false }
                } else {
                    // The intent is handled only after the splash ends. A saved flag runs it once,
                    // even when the activity is recreated from saved state.
                    MainScreen(navController)
                    // 主界面显示后处理启动 Intent
                    LaunchedEffect(Unit) {
                        if (!intentHandled) {
                            intentHandled = true
                            handleIntent(intent, navController)
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理外部 Intent，支持通过 "route" 参数直接跳转到指定路由。
     */
    private fun handleIntent(intent: Intent, navController: NavController) {
        // Only ACTION_VIEW with a non-null "route" extra navigates. Other actions or a missing
        // extra do nothing.
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                intent.getStringExtra("route")?.let { route ->
                    try {
                        navController.navigate(route)
                    } catch (e: IllegalArgumentException) {
                        // Route names no destination in the graph; ignore it.
                    }
                }
            }
        }
    }
}
