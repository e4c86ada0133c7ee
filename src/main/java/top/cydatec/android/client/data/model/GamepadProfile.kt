/*
 * Stores one Room row per named gamepad profile for a platform and device VID/PID, keeping each
 * input category's settings as a JSON string.
 */
package top.cydatec.android.client.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A construction without explicit values gets a fresh random UUID key and the current time for
 * both timestamps; copy() keeps the existing ones.
 */
@Entity(tableName = "gamepad_profile")
data class GamepadProfile(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val platform: String, // 平台类型
    val deviceVid: String, // 设备的 VID
    val devicePid: String, // 设备的 PID
    val isActive: Boolean = false, // 是否为当前激活的配置
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val gamepadConfigJson: String = "[]", // 游戏手柄配置JSON
    val keyboardConfigJson: String = "[]", // 键盘配置JSON
    val mouseConfigJson: String = "[]", // 鼠标配置JSON
    val mediaKeyConfigJson: String = "[]", // 媒体按键配置JSON
    val touchConfigJson: String = "[]", // 触摸配置JSON
    val sleepConfigJson: String = """{"discon":10,"con":30}""", // 息屏配置JSON
    val joyMiV2ConfigJson: String = "{}" // JoyMiV2配置JSON
)
