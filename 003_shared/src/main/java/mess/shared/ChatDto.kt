/*
 * Carries one chat's state as a kotlinx-serializable value: members, sequence counters tracking
 * read progress, the latest message, and optional pin, archive, mute and avatar settings.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * The fields from pinnedAt onward have defaults, so input that lacks them still decodes as an
 * unpinned, unarchived, unmuted chat without an avatar.
 */
@Serializable
data class ChatDto(
    val id: Long,
    val type: ChatType,
    val title: String?,
    val members: List<MemberDto>,
    val lastSeq: Long,
    val lastReadSeq: Long,
    val readByOthersSeq: Long,
    val unreadCount: Int,
    val lastMessage: MessageDto?,
    val pinnedAt: Long? = null,
    val archived: Boolean = false,
    val mutedUntil: Long? = null,
    val avatarId: String? = null,
    val avatarThumbId: String? = null,
)
