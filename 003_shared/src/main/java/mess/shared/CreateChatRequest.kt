/*
 * Chat-creation payload holding a chat type, member ids and an optional title that defaults to
 * null.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class CreateChatRequest(
    val type: ChatType,
    val memberIds: List<Long>,
    val title: String? = null,
)
