package mess.shared

import kotlinx.serialization.Serializable

/** A chat member. */
@Serializable
data class MemberDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val role: MemberRole,
    val avatarThumbId: String? = null,
    val online: Boolean = false,
    val lastSeenAt: Long? = null,
)
