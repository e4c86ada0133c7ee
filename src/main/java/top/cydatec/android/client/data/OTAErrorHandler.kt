/*
 * Turns the OTA library's BaseError into Chinese user messages, suggested fixes, retry and fatal
 * flags, and a one-line log summary. Every decision keys on error.code against the 1001 to 1010
 * constants in ErrorCodes; only getErrorDescription falls back to subCode when the code is
 * unlisted. formatErrorForLog calls the other classifiers, so changing a mapping also changes the
 * log text.
 */
package top.cydatec.android.client.data

import com.jieli.jl_bt_ota.model.base.BaseError

/**
 * OTA错误处理器
 * 统一处理、分类和描述OTA过程中的各种错误
 */
object OTAErrorHandler {

    /**
     * OTA错误码定义
     */
    object ErrorCodes {
        // 基础错误码
        const val DEVICE_NOT_CONNECTED = 1001
        const val FIRMWARE_FILE_NOT_FOUND = 1002
        const val FIRMWARE_FILE_INVALID = 1003
        const val DEVICE_NOT_RESPONDING = 1004
        const val UPGRADE_INTERRUPTED = 1005
        const val MTU_NEGOTIATION_FAILED = 1006
        const val AUTHENTICATION_FAILED = 1007
        const val CHECKSUM_VERIFICATION_FAILED = 1008
        const val DEVICE_BATTERY_LOW = 1009
        const val UNSUPPORTED_FIRMWARE = 1010
    }

    /**
     * 根据错误码获取用户友好的错误描述
     */
    fun getErrorDescription(error: BaseError): String {
        // An exact code match wins, so a listed code gets the same description whatever its
        // subCode is.
        return when (error.code) {
            ErrorCodes.DEVICE_NOT_CONNECTED -> "设备未连接，请先连接设备"
            ErrorCodes.FIRMWARE_FILE_NOT_FOUND -> "固件文件不存在，请检查文件路径"
            ErrorCodes.FIRMWARE_FILE_INVALID -> "固件文件格式不正确"
            ErrorCodes.DEVICE_NOT_RESPONDING -> "设备无响应，请检查设备连接"
            ErrorCodes.UPGRADE_INTERRUPTED -> "升级过程被中断"
            ErrorCodes.MTU_NEGOTIATION_FAILED -> "MTU协商失败"
            ErrorCodes.AUTHENTICATION_FAILED -> "设备认证失败"
            ErrorCodes.CHECKSUM_VERIFICATION_FAILED -> "固件校验失败"
            ErrorCodes.DEVICE_BATTERY_LOW -> "设备电量不足，请充电后重试"
            ErrorCodes.UNSUPPORTED_FIRMWARE -> "不支持的固件版本"
            else -> {
                // 按子错误码分类
                when (error.subCode) {
                    // For unlisted codes, subCode picks a category: code 2000 with subCode 3 gives
                    // the communication-error prefix followed by the library's message.
                    1 -> "设备连接错误: ${error.message}"
                    2 -> "文件错误: ${error.message}"
                    3 -> "通信错误: ${error.message}"
                    4 -> "升级流程错误: ${error.message}"
                    else -> "未知错误 (${error.code}): ${error.message}"
                }
            }
        }
    }

    /**
     * 获取错误的解决方案建议
     */
    fun getErrorSolution(error: BaseError): String {
        // Every unlisted code gets the same generic retry-or-contact-support hint, including codes
        // that getErrorDescription sorts by subCode.
        return when (error.code) {
            ErrorCodes.DEVICE_NOT_CONNECTED -> "请确保设备已正确连接并处于可通信状态"
            ErrorCodes.FIRMWARE_FILE_NOT_FOUND -> "请检查固件文件路径是否正确，或重新下载固件文件"
            ErrorCodes.FIRMWARE_FILE_INVALID -> "请使用正确的固件文件格式（.ufw 或 .bin）"
            ErrorCodes.DEVICE_NOT_RESPONDING -> "请重新连接设备，或检查设备是否正常工作"
            ErrorCodes.UPGRADE_INTERRUPTED -> "请重新开始升级过程，确保升级过程中不要断开连接"
            ErrorCodes.MTU_NEGOTIATION_FAILED -> "请重新连接设备并重试升级"
            ErrorCodes.AUTHENTICATION_FAILED -> "请确认设备支持当前的认证方式"
            ErrorCodes.CHECKSUM_VERIFICATION_FAILED -> "请重新下载固件文件或联系技术支持"
            ErrorCodes.DEVICE_BATTERY_LOW -> "请为设备充电至50%以上再进行升级"
            ErrorCodes.UNSUPPORTED_FIRMWARE -> "请联系技术支持获取适配的固件版本"
            else -> "请重试操作，如问题持续存在请联系技术支持"
        }
    }

    /**
     * 判断错误是否可以重试
     */
    fun isRetryable(error: BaseError): Boolean {
        // The default is true, so any code not listed here, including unknown library codes,
        // counts as retryable.
        return when (error.code) {
            // All three fatal codes from isFatalError are in this list, so a fatal error is never
            // reported as retryable; a missing file or failed authentication is non-retryable
            // without being fatal.
            ErrorCodes.FIRMWARE_FILE_NOT_FOUND,
            ErrorCodes.FIRMWARE_FILE_INVALID,
            ErrorCodes.AUTHENTICATION_FAILED,
            ErrorCodes.CHECKSUM_VERIFICATION_FAILED,
            ErrorCodes.UNSUPPORTED_FIRMWARE -> false // 这些错误不应该自动重试

            else -> true // 其他错误可以重试
        }
    }

    /**
     * 判断错误是否为致命错误
     */
    fun isFatalError(error: BaseError): Boolean {
        // Only these three codes are fatal; unknown codes default to non-fatal.
        return when (error.code) {
            ErrorCodes.FIRMWARE_FILE_INVALID,
            ErrorCodes.CHECKSUM_VERIFICATION_FAILED,
            ErrorCodes.UNSUPPORTED_FIRMWARE -> true

            else -> false
        }
    }

    /**
     * 创建自定义错误
     */
    fun createError(code: Int, message: String): BaseError {
        // Passes 0 as the first constructor argument, followed by the given code, such as an
        // ErrorCodes constant, and the message.
        return BaseError(0, code, message)
    }

    /**
     * 格式化错误信息用于日志记录
     */
    fun formatErrorForLog(error: BaseError): String {
        // Produces one comma-separated line; for code 1009 it holds the low-battery description
        // with Retryable true and Fatal false.
        return buildString {
            append("OTA Error - ")
            append("Code: ${error.code}, ")
            append("SubCode: ${error.subCode}, ")
            append("Message: ${error.message}, ")
            append("Description: ${getErrorDescription(error)}, ")
            append("Retryable: ${isRetryable(error)}, ")
            append("Fatal: ${isFatalError(error)}")
        }
    }
}
