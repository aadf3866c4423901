/*
 * Serializable session description; every field is required, as none has a default.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val id: Long,
    val deviceName: String,
    val platform: String,
    val createdAt: Long,
    val lastSeenAt: Long,
    val current: Boolean,
)
