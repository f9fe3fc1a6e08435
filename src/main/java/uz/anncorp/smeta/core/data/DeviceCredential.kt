package uz.anncorp.smeta.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A device's pairing credential: the device id, its token and the expiry time (`tugaydi`).
 */
@Serializable
data class DeviceCredential(
    @SerialName("deviceId") val deviceId: String,
    @SerialName("token") val token: String,
    @SerialName("tugaydi") val tugaydi: Long,  // expiry time
)
