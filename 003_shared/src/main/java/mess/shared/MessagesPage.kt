/*
 * Serializable batch of messages, plus a flag saying whether more remain beyond it.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class MessagesPage(val messages: List<MessageDto>, val hasMore: Boolean)
