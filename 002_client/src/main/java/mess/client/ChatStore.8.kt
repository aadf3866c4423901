package mess.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mess.shared.ChatDto
import mess.shared.MessageDto

class ChatStore(private val api: MessApi) {
    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())
    val messages: StateFlow<Map<Long, ChatMessages>> = _messages
    private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())
    private val chatLocks = mutableMapOf<Long, Mutex>()

    private suspend fun sync(chatId: Long): Unit = lock(chatId).withLock {
        while (true) {
            // A chat with no loaded messages has no cursor, so sync does nothing for it.
            val cursor = _messages.value[chatId]?.cursor ?: return
            val page = api.messagesSince(chatId, cursor)
            merge(chatId, page.messages)
            // An empty page also ends the loop, so a server that keeps reporting hasMore without
            // sending messages cannot make this spin forever.
            if (!page.hasMore || page.messages.isEmpty()) break
        }
    }

    private fun merge(chatId: Long, incoming: List<MessageDto>) {
        if (incoming.isEmpty()) return
        _messages.update { all ->
            val current = all[chatId] ?: ChatMessages(atStart = true)
            val windowStart = current.items.firstOrNull()?.seq
            val byId = current.items.associateBy { it.id }.toMutableMap()
            // Messages older than the loaded window are only applied if they are already known.
            incoming.forEach { message ->
                if (windowStart == null || message.seq >= windowStart || byId.containsKey(message.id)) byId[message.id] = message
            }
            val items = byId.values.sortedBy { it.seq }
            // The cursor only moves forward, to the highest updatedSeq seen, so edits re-fetched
            // later never rewind it.
            val cursor = maxOf(current.cursor, incoming.maxOf { it.updatedSeq })
            all + (chatId to current.copy(items = items, cursor = cursor))
        }
        // A pending send is dropped once the server echoes its clientMsgId.
        val confirmed = incoming.map { it.clientMsgId }.toSet()
        _pending.update { list -> list.filterNot { confirmed.contains(it.clientMsgId) } }
        val last = incoming.filterNot { it.deleted }.maxByOrNull { it.seq }
        _chats.update { list ->
            list.map { chat ->
                if (chat.id == chatId && last != null && last.seq >= (chat.lastMessage?.seq ?: 0L)) {
                    chat.copy(lastSeq = maxOf(chat.lastSeq, last.updatedSeq), lastMessage = last)
                } else chat
            }.sortedWith(chatOrder)
        }
    }

    private fun dropChat(chatId: Long) {
        _chats.update { list -> list.filterNot { it.id == chatId } }
        _messages.update { all -> all - chatId }
    }

    private fun updatePending(clientMsgId: String, change: (PendingMessage) -> PendingMessage) =
        _pending.update { list -> list.map { if (it.clientMsgId == clientMsgId) change(it) else it } }

    /**
     * Each chat gets one Mutex that is reused, so syncs of the same chat run one at a time.
     */
    private fun lock(chatId: Long) = chatLocks.getOrPut(chatId) { Mutex() }
}
