package top.cydatec.android.client.data

/**
 * Failures are swallowed, so a failed power read still lets the firmware read run.
 */
private suspend fun finishConnectionCallBlock() {
    runCatching { MTDManager.getPowerLevel() } // 读取电量
    runCatching { MTDManager.readOTAFirmwareInfo() } // 读取固件信息
}
