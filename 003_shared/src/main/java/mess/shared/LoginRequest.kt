/*
 * Serializable login payload carrying credentials, device details and an optional googleTicket,
 * which may be omitted.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val device: DeviceInfo,
    val googleTicket: String? = null,
)
