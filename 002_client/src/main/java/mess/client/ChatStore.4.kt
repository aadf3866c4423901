package mess.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import mess.shared.ChatDto
import mess.shared.FileDto
import mess.shared.MessageDto
import mess.shared.ReplyDto
import mess.shared.SendMessageRequest

class ChatStore(
    private val api: MessApi,
    val thumbnails: Thumbnails,
) {
    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())

    // ── Messages ────────────────────────────────────────────────────────────
    private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())
    val messages: StateFlow<Map<Long, ChatMessages>> = _messages.asStateFlow()

    private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())

    fun quoteOf(message: MessageDto): ReplyDto = ReplyDto(
        id = message.id,
        seq = message.seq,
        senderId = message.senderId,
        senderName = _chats.value.find { it.id == message.chatId }
            ?.members?.find { it.id == message.senderId }?.displayName ?: "",
        preview = message.text.lineSequence().firstOrNull { it.isNotBlank() } ?: "",
        attachment = message.attachments.firstOrNull(),
    )

    suspend fun edit(message: MessageDto, text: String) {
        merge(message.chatId, listOf(api.edit(message.id, text)))
    }

    suspend fun extend(file: FileDto, days: Int?) {
        api.extend(file.id, days)
        refreshAll()
    }

    /** Forwards [messages] in sequence order into [chatId]; refreshes if that chat isn't loaded. */
    suspend fun forward(messages: List<MessageDto>, chatId: Long) {
        // Sorted by seq and forwarded one at a time, so the copies keep their original order.
        val forwarded = messages.sortedBy { it.seq }.map { api.forward(it.id, chatId) }
        if (_messages.value[chatId] != null) merge(chatId, forwarded) else requestRefresh()
    }

    // ── Pending ──────────────────────────────────────────────────────────────

    internal suspend fun deliver(pending: PendingMessage) {
        try {
            // 1. Upload attachments, tracking total progress.
            val totalBytes = pending.files.sumOf { it.size }.coerceAtLeast(1L)
            var donePrior = 0L
            val fileIds = pending.files.map { picked ->
                val up = api.upload(picked) { sent, _ ->
                    val overall = donePrior + sent
                    updatePending(pending.clientMsgId) {
                        it.copy(progress = overall.toFloat() / totalBytes)
                    }
                }
                donePrior += picked.size
                up.id
            }
            // 2. Send the message with the uploaded attachments.
            val req = SendMessageRequest(
                clientMsgId = pending.clientMsgId,
                text = pending.text,
                attachmentIds = fileIds,
                replyToId = pending.reply?.id,
            )
            val saved = api.send(pending.chatId, req)
            merge(pending.chatId, listOf(saved))
            // Drop the pending entry only after the saved message is merged, so the message is
            // always shown in one list or the other.
            _pending.update { list -> list.filterNot { it.clientMsgId == pending.clientMsgId } }
        } catch (e: CancellationException) {
            // Rethrow cancellation so that a cancelled coroutine ends instead of marking the
            // message as failed.
            throw e
        } catch (e: Exception) {
            updatePending(pending.clientMsgId) { it.copy(failed = true) }
        }
    }

}
