/*
 * Defines a closed set of MTD firmware update failures: image parsing and validation, device
 * mismatch, and OTA protocol errors such as wrong replies, timeouts and rejected acknowledgements.
 * Each case builds a Chinese user-facing message at construction, and callers can match on the
 * sealed subtype.
 */
package top.cydatec.android.client.data

sealed class MTDOTAException(message: String) : Exception(message) {
    data object InvalidFirmwareImage : MTDOTAException("MTD 固件文件格式无效")
    data object MissingMetadata : MTDOTAException("MTD 固件缺少设备信息")
    data object MissingAPROM : MTDOTAException("MTD 固件缺少 APROM 数据")
    data object InvalidEntryTable : MTDOTAException("MTD 固件目录数据无效")
    data class InvalidMetadata(val field: String) : MTDOTAException("MTD 固件信息无效：$field")
    data class ChecksumMismatch(val expected: Long, val actual: Long) : MTDOTAException(
        "MTD 固件校验失败（期望 $expected，实际 $actual）"
    )
    data class IncompatibleFirmware(val field: String, val expected: String, val actual: String) : MTDOTAException(
        "固件与当前手柄不匹配：$field 应为 $expected，固件为 $actual"
    )
    data object OperationInProgress : MTDOTAException("MTD 设备正在执行其他操作，请稍后重试")
    /**
     * Codes print as two-digit uppercase hex, e.g. expected 0x10, actual 7 gives "期望 0x10，实际
     * 0x07".
     */
    data class UnexpectedResponse(val expected: Int, val actual: Int) : MTDOTAException(
        "MTD OTA 应答不匹配（期望 0x%02X，实际 0x%02X）".format(expected, actual)
    )
    data object InvalidResponse : MTDOTAException("MTD OTA 应答格式无效")
    data class RequestTimeout(val command: MTDOTACommand) : MTDOTAException(
        "MTD OTA 命令 0x%02X 应答超时".format(command.rawValue)
    )
    /**
     * Each pair prints as actual/expected, e.g. offset 512/1024 means the device confirmed 512
     * where 1024 was expected.
     */
    data class AcknowledgementMismatch(
        val expectedOffset: Long,
        val actualOffset: Long,
        val expectedChecksum: Long,
        val actualChecksum: Long,
    ) : MTDOTAException(
        "MTD OTA 数据确认失败（offset $actualOffset/$expectedOffset，checksum $actualChecksum/$expectedChecksum）"
    )
}
