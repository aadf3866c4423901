package mess.shared

import kotlinx.serialization.Serializable

/** The device a session is opened from; both fields are required. */
@Serializable
data class DeviceInfo(val name: String, val platform: String)
