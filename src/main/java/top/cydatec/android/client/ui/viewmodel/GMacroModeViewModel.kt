/*
 * Runs device mode changes through GMacroProfileRepository and exposes loading, current mode, USB
 * flag and error text as one StateFlow. Most actions set isLoading right away, call the repository
 * in viewModelScope, then write a copied state with either the result or the exception message.
 * handleGamepadModeChange is the combined entry point, and it acts only on the GMACRO platform.
 * For Touch it first requires overlay permission, and it starts ScreenMonitorService only after a
 * successful switch. For other modes it switches and stops both ScreenMonitorService and
 * FloatingButtonService.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.GMacroGamepadMode
import top.cydatec.android.client.data.GMacroManager
import top.cydatec.android.client.data.model.DeviceInfo
import top.cydatec.android.client.data.model.DeviceMode
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.ui.service.FloatingButtonService
import top.cydatec.android.client.ui.service.ScreenMonitorService
import top.cydatec.android.client.utils.FloatingWindowPermissionHelper

/**
 * GMacro模式设置ViewModel
 * 负责处理GMacro特定的模式设置功能
 */
@HiltViewModel
class GMacroModeViewModel @Inject constructor(
    private val repository: GMacroProfileRepository
) : ViewModel() {

    /**
     * Only this class writes the state. Each update applies a copy of the current value
     * atomically, so concurrent coroutines do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(GMacroModeUIState())
    val uiState: StateFlow<GMacroModeUIState> = _uiState.asStateFlow()

    /**
     * 设置手柄模式
     * @param mode 新的手柄模式
     */
    fun setHandleMode(mode: Int) {
        // Set before launching so the UI sees the loading flag at once. applyHandleMode clears it
        // on both success and failure.
        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            applyHandleMode(mode)
        }
    }

    /**
     * 执行手柄模式切换并更新状态
     * @return 切换成功时返回true
     */
    private suspend fun applyHandleMode(mode: Int): Boolean {
        // Returns true only when switchHandleMode did not throw. Callers use this to decide
        // follow-up work, such as starting the screen monitor.
        return try {
            repository.switchHandleMode(mode)

            // The mode is written only after the repository call returns, so uiState.mode changes
            // only on a successful switch.
            _uiState.update { currentState ->
                currentState.copy(
                    mode = mode,
                    isLoading = false,
                    errorMessage = null
                )
            }

            // 更新设备信息中的模式
            GMacroManager.deviceInfoState.value?.let { deviceInfo ->
                val updatedDevice = deviceInfo.copy(mode = DeviceMode.fromInt(mode))
                // Mirrors the new mode into the shared device info, converted with
                // DeviceMode.fromInt. When no device info is present, this step is skipped.
                GMacroManager.updateDeviceInfo(updatedDevice)
            }
            true
        } catch (e: Exception) {
            // On failure the previous mode stays in state. If the exception has no message, a
            // fixed text is used instead.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Failed to set handle mode"
                )
            }
            false
        }
    }

    /**
     * 切换到USB模式
     */
    fun switchToUsb() {
        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            try {
                // The repository's Boolean result becomes isUsb directly.
                val result = repository.switchToUsb()

                _uiState.update {
                    it.copy(
                        isUsb = result,
                        isLoading = false,
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Failed to switch to USB mode"
                    )
                }
            }
        }
    }

    /**
     * 切换到蓝牙模式
     */
    fun switchToBluetooth() {
        _uiState.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            try {
                val result = repository.switchToBluetooth()

                // The flag is inverted here: a true result from switchToBluetooth gives isUsb =
                // false, and a false result leaves isUsb = true.
                _uiState.update {
                    it.copy(
                        isUsb = !result,
                        isLoading = false,
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "Failed to switch to Bluetooth mode"
                    )
                }
            }
        }
    }

    /**
     * 统一处理手柄模式变化的入口方法
     * 负责处理模式切换的完整业务逻辑，包括模式设置和服务管理
     * @param mode 要切换到的手柄模式
     * @param context Context对象，用于系统操作
     */
    fun handleGamepadModeChange(mode: GMacroGamepadMode, context: Context) {
        // 首先检查平台是否为GMacro
        val currentPlatform = CommonBluetoothManager.currentPlatform
        // Any other platform returns with no state change and no service work.
        if (currentPlatform != DevicePlatform.GMACRO) {
            return
        }

        // 根据模式决定处理逻辑
        if (mode == GMacroGamepadMode.Touch) {
            handleTouchModeSwitch(context, mode)
        } else {
            handleNonTouchModeSwitch(context, mode)
        }
    }

    /**
     * 处理切换到触摸模式的完整逻辑
     * @param context Context对象
     * @param mode 要切换到的模式
     */
    private fun handleTouchModeSwitch(context: Context, mode: GMacroGamepadMode) {
        // 检查必需权限
        if (!FloatingWindowPermissionHelper.hasPermission(context)) {
            // Without permission, no mode switch happens at all. The user is sent to the settings
            // screen and must trigger the change again after granting it.
            requestFloatingWindowPermission(context)
            return
        }

        // 权限通过，执行模式切换
        _uiState.update { it.copy(isLoading = true) }
        // The launch suspends on applyHandleMode, so ScreenMonitorService starts only after a
        // switch that did not throw.
        viewModelScope.launch {
            // 设置GMacro模式
            if (applyHandleMode(mode.value)) {
                // 启动屏幕监控服务
                startScreenMonitorService(context)
            }
        }
    }

    /**
     * 处理切换到非触摸模式的完整逻辑
     * @param context Context对象
     * @param mode 要切换到的模式
     */
    private fun handleNonTouchModeSwitch(context: Context, mode: GMacroGamepadMode) {
        // setHandleMode starts its own coroutine, so both services are stopped without waiting for
        // the switch. They stop even if the switch later fails.
        viewModelScope.launch {
            // 设置GMacro模式
            setHandleMode(mode.value)
            // 停止屏幕监控服务和悬浮按钮服务
            stopScreenMonitorService(context)
            stopFloatingButtonService(context)
        }
    }

    /**
     * 请求悬浮窗权限
     * @param context Context对象
     */
    private fun requestFloatingWindowPermission(context: Context) {
        // Starting the settings screen needs a ComponentActivity. Any other Context returns here
        // without opening settings or showing the toast.
        val activity = context as? ComponentActivity ?: return
        // The package URI opens the overlay permission page for this app specifically.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${activity.packageName}")
        )
        activity.startActivity(intent)

        // 显示提示信息
        Toast.makeText(
            context,
            context.getString(R.string.text_overlay_permission_touch_mode_toast),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * 停止悬浮按钮服务
     * @param context Context对象
     */
    private fun stopFloatingButtonService(context: Context) {
        // Errors while stopping are only logged and never reach uiState.
        try {
            val intent = Intent(context, FloatingButtonService::class.java)
            context.stopService(intent)
            Log.d("GMacroModeViewModel", "FloatingButtonService stopped after switching from touch mode")
        } catch (e: Exception) {
            Log.e("GMacroModeViewModel", "Error stopping FloatingButtonService", e)
        }
    }

    /**
     * 启动屏幕监控服务
     * @param context Context对象
     */
    private fun startScreenMonitorService(context: Context) {
        try {
            val intent = Intent(context, ScreenMonitorService::class.java)
            // A failure to start the service is only logged. The mode switch has already been
            // applied by this point.
            context.startService(intent)
            Log.d("GMacroModeViewModel", "ScreenMonitorService started after switching to touch mode")
        } catch (e: Exception) {
            Log.e("GMacroModeViewModel", "Error starting ScreenMonitorService", e)
        }
    }

    /**
     * 停止屏幕监控服务
     * @param context Context对象
     */
    private fun stopScreenMonitorService(context: Context) {
        try {
            val intent = Intent(context, ScreenMonitorService::class.java)
            context.stopService(intent)
            Log.d("GMacroModeViewModel", "ScreenMonitorService stopped after switching from touch mode")
        } catch (e: Exception) {
            Log.e("GMacroModeViewModel", "Error stopping ScreenMonitorService", e)
        }
    }

    /**
     * 设置GMACRO模式（不涉及特殊业务逻辑）
     * @param isUsbMode 是否使用USB模式
     */
    fun setGMACROMode(isUsbMode: Boolean) {
        // isUsb is set to the requested value before the repository call, and isLoading is not
        // used. On failure only errorMessage is set, so isUsb keeps the requested value.
        _uiState.update { it.copy(isUsb = isUsbMode) }

        viewModelScope.launch {
            try {
                if (isUsbMode) {
                    // The Boolean returned here is ignored, unlike in switchToUsb.
                    repository.switchToUsb()
                } else {
                    repository.switchToBluetooth()
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(errorMessage = e.message ?: "Failed to set GMACRO mode")
                }
            }
        }
    }
}
