package mess.client

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mess.shared.ChatDto

class ChatStore(private val cache: ChatCache?) {
    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    val chats: StateFlow<List<ChatDto>> = _chats

    private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())
    val messages: StateFlow<Map<Long, ChatMessages>> = _messages

    private val _drafts = MutableStateFlow<Map<Long, String>>(emptyMap())
    val drafts: StateFlow<Map<Long, String>> = _drafts

    fun draft(chatId: Long): String = _drafts.value[chatId] ?: ""

    fun setDraft(chatId: Long, text: String) {
        // An empty draft removes the key, so draft() falls back to "".
        _drafts.update { all ->
            if (text.isEmpty()) all - chatId else all + (chatId to text)
        }
    }

    private fun updatePending(clientMsgId: String, change: (PendingMessage) -> PendingMessage) { Unit }

    // --- disk cache ---
    private var instance: String? = null

    private suspend fun restoreFromCache() {
        val c = cache ?: return
        // A failed read or undecodable snapshot leaves current state untouched.
        val raw = runCatching { c.read() }.getOrNull() ?: return
        val snap = runCatching { cacheJson.decodeFromString<Snapshot>(raw) }.getOrNull() ?: return
        // A snapshot saved for another user is ignored, leaving the store empty.
        if (snap.userId != me.id) return
        _chats.value = snap.chats
        _messages.value = snap.messages
        _drafts.value = snap.drafts
        instance = snap.instance
    }

    /** Debounced continuous cache save: watches store StateFlows and writes after changes settle. */
    internal suspend fun saveToCacheContinuously() {
        val c = cache ?: return
        combine(_chats, _messages, _drafts) { chats, msgs, drafts -> Triple(chats, msgs, drafts) }
            .collectLatest { (chats, msgs, drafts) ->
                delay(2_000)
                // Each chat keeps only its newest 100 messages on disk; 250 items store the last
                // 100 with hasMore set so older ones can be loaded again.
                val trimmedMessages = msgs.mapValues { (_, cm) ->
                    if (cm.items.size <= 100) cm else cm.copy(items = cm.items.takeLast(100), hasMore = true)
                }
                // A failed write is dropped; the next change writes again.
                runCatching {
                    c.write(
                        cacheJson.encodeToString(
                            Snapshot(
                                me.id,
                                chats,
                                trimmedMessages,
                                drafts,
                                instance,
                            ),
                        ),
                    )
                }
            }
    }

    private companion object {
        // Lenient JSON for the on-disk snapshot.
        val cacheJson = Json { ignoreUnknownKeys = true }
    }
}
