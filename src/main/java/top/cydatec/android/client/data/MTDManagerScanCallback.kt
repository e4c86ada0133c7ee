package top.cydatec.android.client.data

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

private class MTDScanCallback : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        MTDManager.handleScanResult(result)
    }

    /**
     * A scan failure ends the connection attempt as failed and reports the error code.
     */
    override fun onScanFailed(errorCode: Int) {
        MTDManager.finishConnection(false, "MTD 蓝牙扫描失败（$errorCode）")
    }
}
