package mess.shared

import kotlinx.serialization.Serializable

/**
 * Sign-in with a Google credential from the given device; both fields are required.
 */
@Serializable
data class GoogleLoginRequest(val credential: GoogleCredential, val device: DeviceInfo)
