/*
 * Starts crash and performance reporting and the WeChat SDK when the process starts. Push and data
 * collection are turned on only after the privacy policy has been accepted, and are turned off
 * otherwise. It then registers a process-wide lifecycle observer. Each update of the macro device
 * state starts or stops ScreenMonitorService, depending on whether a touch-mode device is
 * connected. That service toggling runs in an app-wide coroutine scope, which is cancelled in
 * onTerminate.
 */
package top.cydatec.android.client

import android.app.Application
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.performance.BugsnagPerformance
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.GMacroManager
import top.cydatec.android.client.ui.service.AppLifecycleObserver
import top.cydatec.android.client.ui.service.ScreenMonitorService
import top.cydatec.android.client.utils.PreferenceHelper
import top.cydatec.android.client.utils.WechatManager

@HiltAndroidApp(Application::class)
class IINEApp : Hilt_IINEApp() {

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope. Main.immediate runs
     * the collector on the main thread, with no redispatch when it is already there.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()

        // Initialize Bugsnag
        Bugsnag.start(this)

        // Initialize Bugsnag Performance
        BugsnagPerformance.start(this)

        // Initialize WeChat SDK
        WechatManager.init(this)

        // 初始化极光推送
        if (PreferenceHelper.isPrivacyPolicyAccepted(this)) {
            // 已同意隐私政策/用户协议，才初始化 JPush
            JPushInterface.init(this)
            // Collection is authorised only after JPush has been initialised, and the app badge
            // count is cleared to 0.
            JCollectionAuth.setAuth(this, true)
            JPushInterface.setBadgeNumber(this, 0)
        } else {
            // 未同意前彻底关闭采集
            JCollectionAuth.setAuth(this, false)
        }

        // Register app lifecycle observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(this))

        // Start/stop ScreenMonitorService based on GMacro touch mode connection state
        observeGmacroTouchMode()
    }

    /**
     * Observes the GMacro device info state and starts/stops [ScreenMonitorService]
     * based on whether a touch mode device is currently connected.
     */
    private fun observeGmacroTouchMode() {
        appScope.launch {
            // The emitted value is ignored and the connection is checked again each time.
            // collectLatest cancels a handler that is still running when a newer state arrives.
            GMacroManager.deviceInfoState.collectLatest {
                if (GMacroManager.isTouchModeConnected()) {
                    startScreenMonitorService()
                } else {
                    stopScreenMonitorService()
                }
            }
        }
    }

    private fun startScreenMonitorService() {
        // Any exception from starting the service is dropped. The service then stays stopped until
        // a later emission tries again.
        try {
            val intent = Intent(this, ScreenMonitorService::class.java)
            startService(intent)
        } catch (_: Exception) {
        }
    }

    private fun stopScreenMonitorService() {
        // Any exception from stopping the service is dropped in the same way.
        try {
            val intent = Intent(this, ScreenMonitorService::class.java)
            stopService(intent)
        } catch (_: Exception) {
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // Cancelling the scope ends the device state collection started in observeGmacroTouchMode.
        appScope.cancel()
    }
}
