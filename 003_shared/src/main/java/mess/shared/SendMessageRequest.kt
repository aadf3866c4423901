/*
 * Serializable send payload: only clientMsgId is required; other fields default to empty or null.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val clientMsgId: String,
    val text: String = "",
    val fileIds: List<String> = emptyList(),
    val replyTo: Long? = null,
)
