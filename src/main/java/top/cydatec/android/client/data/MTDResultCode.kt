/*
 * Maps raw device result bytes to named outcomes; only 0x78 means success, and fromRawValue
 * returns null for any unlisted byte.
 */
package top.cydatec.android.client.data

enum class MTDResultCode(val rawValue: Int, val description: String) {
    UNKNOWN_COMMAND(0, "设备不识别该命令"),
    OUT_OF_RANGE(1, "设备拒绝了超出范围的参数"),
    UNSUPPORTED_FEATURE(2, "设备不支持该功能"),
    SUCCESS(0x78, "操作成功");

    companion object {
        fun fromRawValue(value: Int): MTDResultCode? = entries.firstOrNull { it.rawValue == value }
    }
}
