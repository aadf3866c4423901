package mess.client

import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import mess.shared.ChatDto
import mess.shared.MessageDto
import mess.shared.ReplyDto

/**
 * A reactive store holding chats, messages and pending sends, fed by
 * [MessApi] calls.
 */
class ChatStore(
    private val api: MessApi,
    private val scope: CoroutineScope,
) {
    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())
    private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())

    /**
     * Holding the chat's lock lets only one page load at a time per chat.
     */
    suspend fun loadOlder(chatId: Long) = lock(chatId).withLock {
        val current = _messages.value[chatId] ?: return@withLock
        if (!current.hasOlder) return@withLock
        // Paginate from the oldest message we hold.
        val anchor = current.items.firstOrNull()?.seq
        val page = api.messagesBefore(chatId, anchor)
        _messages.update { all ->
            val inner = all[chatId] ?: current
            // Older page goes in front, keeping items oldest-first. page.hasMore false stops
            // further loads.
            all + (chatId to inner.copy(hasOlder = page.hasMore, items = page.messages + inner.items))
        }
    }

    /** Marks [chatId] read up to its newest message; a no-op if already caught up. */
    suspend fun markRead(chatId: Long) {
        val chat = _chats.value.find { it.id == chatId } ?: return
        val latest = _messages.value[chatId]?.items?.lastOrNull()?.seq ?: return
        if (latest <= chat.lastReadSeq) return
        // Local read mark moves first and stays even if the receipt below fails.
        _chats.update { list -> list.map { if (it.id == chatId) it.copy(lastReadSeq = latest) else it } }
        // Failures of the read receipt are ignored.
        runCatching {
            api.markRead(chatId, latest)
        }
    }

    /**
     * Queues a message: returns immediately with optimistic
     * [PendingMessage] state, then delivers it in the background.
     */
    fun send(chatId: Long, text: String, files: List<UploadSource> = emptyList(), replyTo: MessageDto? = null) {
        val message = PendingMessage(
            clientMsgId = Uuid.random().toString(),
            chatId = chatId,
            text = text.trim(),
            files = files,
            reply = replyTo?.let(::quoteOf),
        )
        // Queued before launching so the optimistic entry is visible at once.
        _pending.update { it + message }
        scope.launch { deliver(message) }
    }

    /** Re-queues a pending send under the same id. */
    fun retry(clientMsgId: String) {
        val failed = _pending.value.find { it.clientMsgId == clientMsgId } ?: return
        updatePending(clientMsgId) { it.retrying() }
        // Delivers the record captured before retrying(), under the same clientMsgId.
        scope.launch { deliver(failed) }
    }

    /** Drops a pending send from the queue. */
    fun discard(clientMsgId: String) {
        _pending.update { list -> list.filterNot { it.clientMsgId == clientMsgId } }
    }

}
