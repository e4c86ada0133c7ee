/*
 * Moves work between the app's own screens and background overlay services as the observed
 * lifecycle owner enters or leaves the foreground. When the owner starts, it stops the floating
 * button, config list and screen mapping overlay services. When the owner stops, it starts the
 * screen monitor service. Each service call catches and logs its own exception, so one failure
 * does not prevent the remaining stops.
 */
package top.cydatec.android.client.ui.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import top.cydatec.android.client.data.GMacroManager
import top.cydatec.android.client.ui.overlay.ScreenMappingOverlayService
import top.cydatec.android.client.utils.FloatingWindowPermissionHelper

/**
 * The context is kept for the observer's lifetime and is used for the permission check and for
 * every service intent.
 */
class AppLifecycleObserver(
    private val context: Context
) : DefaultLifecycleObserver {
    
    companion object {
        private const val TAG = "AppLifecycleObserver"
    }
    
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }
    
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
    
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }
    
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }
    
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        
        stopFloatingButtonService()
        stopConfigListService()
        stopScreenMappingOverlayService()
    }
    
    /**
     * Nothing is stopped here, and only the screen monitor service is ever started by this class.
     */
    override fun onStop(owner: LifecycleOwner) {
        Log.d(TAG, "App stopped")
        
        // The monitor is started only when both the floating-window permission is granted and
        // touch mode reports connected; if either check fails, nothing runs in the background.
        if (FloatingWindowPermissionHelper.hasPermission(context)) {
            if (GMacroManager.isTouchModeConnected()) {
                startScreenMonitorService()
            }
        }
    }
    
    private fun startScreenMonitorService() {
        try {
            val intent = Intent(context, ScreenMonitorService::class.java)
            // The platform can reject starting a service while the app is in the background, and
            // the catch turns that into a warning instead of a crash.
            context.startService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start ScreenMonitorService", e)
        }
    }
    
    private fun stopFloatingButtonService() {
        try {
            val intent = Intent(context, FloatingButtonService::class.java)
            context.stopService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to stop FloatingButtonService", e)
        }
    }
    
    private fun stopConfigListService() {
        try {
            val intent = Intent(context, ConfigListService::class.java)
            context.stopService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to stop ConfigListService", e)
        }
    }
    
    private fun stopScreenMappingOverlayService() {
        try {
            val intent = Intent(context, ScreenMappingOverlayService::class.java)
            context.stopService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to stop ScreenMappingOverlayService", e)
        }
    }
}
