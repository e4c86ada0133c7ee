/*
 * Publishes the given battery percentage to the manager's shared battery-level state.
 */
package top.cydatec.android.client.data

internal suspend fun updateBatteryLevelRead(batteryPercent: Int) {
    JoyMiManager._batteryLevel.value = batteryPercent
}
