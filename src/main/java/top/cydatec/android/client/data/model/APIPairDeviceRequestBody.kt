/*
 * Pairing request serialized with kotlinx.serialization; each property is written under its
 * SerialName key, so code is sent as pairing_id.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class APIPairDeviceRequestBody(
    @SerialName("pairing_id") val code: String,
    @SerialName("phone_id") val deviceID: String,
    @SerialName("phone_name") val deviceName: String,
    @SerialName("push_id") val registrationID: String,
)
