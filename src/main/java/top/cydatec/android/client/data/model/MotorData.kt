package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * 用于存放电机数据的序列化类型
 *
 * [motor1]：第1个电机的值
 * [motor2]：第2个电机的值
 * [motor3]：第3个电机的值
 * [motor4]：第4个电机的值
 * [autoShutdownTime]：自动关闭时间
 */
@Serializable
data class MotorData(
    val motor1: Int,
    val motor2: Int,
    val motor3: Int,
    val motor4: Int,
    val autoShutdownTime:Int,
)
