/*
 * Pairing response decoded from JSON; the pc_id key fills pcID.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class APIPairDeviceResponseBody(
    @SerialName("pc_id") val pcID: String
)
