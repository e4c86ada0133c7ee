/*
 * Sealed set of failures for MTD Bluetooth communication, so a `when` over it can be exhaustive;
 * each case passes a fixed user-facing Chinese message to Exception.
 */
package top.cydatec.android.client.data

sealed class MTDBluetoothException(message: String) : Exception(message) {
    data object BluetoothUnavailable : MTDBluetoothException("蓝牙不可用，请确认蓝牙已开启")

    data object ConnectionTimeout : MTDBluetoothException("连接 MTD 设备超时")

    data object ConnectionFailed : MTDBluetoothException("连接 MTD 设备失败")

    data object Disconnected : MTDBluetoothException("MTD 设备连接已断开")

    data object ChannelNotReady : MTDBluetoothException("MTD 通信通道尚未就绪")

    /**
     * Carries both byte counts so callers can compare the packet size with the channel limit; the
     * message embeds both.
     */
    data class WriteValueTooLong(
        val required: Int,
        val available: Int,
    ) : MTDBluetoothException(
        "MTD 数据包需要 $required 字节，但当前 BLE 通道只允许 $available 字节",
    )

    data class RequestTimeout(
        val command: MTDCommand,
    ) : MTDBluetoothException("MTD 命令 ${command.hexString} 应答超时")
}
