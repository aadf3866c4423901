package mess.client

import mess.shared.ReplyDto

/** Исходящее сообщение, ожидающее отправки. */
data class PendingMessage(
    val clientMsgId: String,
    val chatId: Long,
    val text: String,
    val files: List<UploadSource>,
    val failed: Boolean = false,
    val progress: Float? = null,
    val reply: ReplyDto? = null,
) {
    /** The same send, queued again: no longer failed, progress unknown. */
    fun retrying() = copy(failed = false, progress = null)
}
