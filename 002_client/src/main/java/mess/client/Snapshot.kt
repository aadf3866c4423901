package mess.client

import kotlinx.serialization.Serializable
import mess.shared.ChatDto

/** Local snapshot of state for a given user. */
@Serializable
internal data class Snapshot(
    val userId: Long,
    val chats: List<ChatDto>,
    val messages: Map<Long, ChatMessages>,
    val drafts: Map<Long, String> = emptyMap(),
    /** Optional instance label; null when absent. */
    val instance: String? = null,
)
