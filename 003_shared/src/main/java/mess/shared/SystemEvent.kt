package mess.shared

import kotlinx.serialization.Serializable

/**
 * Structured metadata for a system message.
 *
 * [event] is kept as a plain string holding one of the constants below
 * rather than a closed enum.
 */
@Serializable
data class SystemEvent(
    val event: String,
    val actorId: Long?,
    val userIds: List<Long> = emptyList(),
    val title: String? = null,
) {
    /**
     * Known values for [event]. Any other string still deserializes, so readers must handle events
     * outside this list.
     */
    companion object {
        const val CREATED = "created"
        const val MEMBERS_ADDED = "members_added"
        const val MEMBER_REMOVED = "member_removed"
        const val MEMBER_LEFT = "member_left"
        const val TITLE_CHANGED = "title_changed"
    }
}
