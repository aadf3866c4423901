/*
 * Serializable registration request whose five fields, including the ticket, are all required and
 * have no defaults.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class GoogleRegisterRequest(
    val ticket: String,
    val inviteCode: String,
    val login: String,
    val displayName: String,
    val device: DeviceInfo,
)
