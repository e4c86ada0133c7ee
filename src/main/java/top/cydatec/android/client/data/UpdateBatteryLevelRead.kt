package top.cydatec.android.client.data

private suspend fun updateBatteryLevelRead(batteryPercent: Int) {
    // Stores batteryPercent as given, replacing any earlier reading.
    JoyMiManager._batteryLevel.value = batteryPercent
}
