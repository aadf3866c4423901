/*
 * Serializable message record holding chat position, sender, content, attachments and optional
 * forward and inline-reply sections.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * Only forwardedFrom and reply have defaults, so input may omit just those two keys; every other
 * property, nullable ones included, must be present when decoding.
 */
@Serializable
data class MessageDto(
    val id: Long,
    val chatId: Long,
    val seq: Long,
    val updatedSeq: Long,
    val senderId: Long?,
    val clientMsgId: String,
    val kind: MessageKind,
    val text: String,
    val replyTo: Long?,
    val createdAt: Long,
    val editedAt: Long?,
    val deleted: Boolean,
    val attachments: List<FileDto>,
    // Заголовок переслано-от; null — обычное сообщение.
    val forwardedFrom: String? = null,
    // Встроенная секция инлайн-ответа; null — обычное сообщение.
    val reply: ReplyDto? = null,
)
