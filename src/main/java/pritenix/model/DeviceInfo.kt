/*
 * A serializable device description whose properties go under snake_case keys, such as
 * manufacturer as device_mfg. The exceptions are orientation and isFullScreen, which keep their
 * own names.
 */
package pritenix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.pritenix.sdk.model.DeviceInfo")
data class DeviceInfo(
    @SerialName("device_mfg")
    val manufacturer: String,
    @SerialName("orientation")
    val orientation: String,
    @SerialName("device_name")
    val name: String,
    @SerialName("device_id")
    val id: String,
    @SerialName("os_version")
    val osVersion: String,
    @SerialName("os_name")
    val osName: String,
    @SerialName("device_type")
    val type: String,
    @SerialName("isFullScreen")
    val isFullScreen: Boolean
)
