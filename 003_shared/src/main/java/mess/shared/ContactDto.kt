/*
 * Serializable contact record; omitted avatar, presence and last-seen fields decode as null or
 * false.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class ContactDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val avatarThumbId: String? = null,
    val online: Boolean = false,
    val lastSeenAt: Long? = null,
)
