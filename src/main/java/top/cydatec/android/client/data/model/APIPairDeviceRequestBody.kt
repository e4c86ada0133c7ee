package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All four fields are non-null with no defaults, so every JSON key is always sent.
 */
@Serializable
data class APIPairDeviceRequestBody(
    @SerialName("pairing_id") val pairingID: String,
    @SerialName("phone_id") val phoneID: String,
    @SerialName("phone_name") val phoneName: String,
    @SerialName("push_id") val pushID: String,
)
