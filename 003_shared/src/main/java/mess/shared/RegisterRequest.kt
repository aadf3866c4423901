/*
 * Kotlinx-serializable registration payload: invite code, login, password, display name and
 * device.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val inviteCode: String,
    val login: String,
    val password: String,
    val displayName: String,
    val device: DeviceInfo,
)
