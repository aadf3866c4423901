package mess.client

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Clock
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MessageDto
import mess.shared.UserDto
import mess.shared.WsEvent

class ChatStore(
    private val api: MessApi,
) {
    private val _profile = MutableStateFlow<UserDto?>(null)
    val profile: StateFlow<UserDto?> get() = _profile

    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    val chats: StateFlow<List<ChatDto>> = _chats

    private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())

    val typing: StateFlow<Map<Long, Set<Long>>> = MutableStateFlow(emptyMap())

    private val _drafts = MutableStateFlow<Map<Long, String>>(emptyMap())
    val drafts: StateFlow<Map<Long, String>> get() = _drafts

    private var instance: String? = null

    private val refreshRequests = Channel<Unit>(Channel.CONFLATED)

    /** Отправка событий в сокет. */
    private var sendEvent: (suspend (WsEvent) -> Unit)? = null

    private var lastTypingSent = 0L

    /** Пересылает сообщение в «Избранное»; в ленту копия попадает, только если она уже загружена. */
    suspend fun saveToFavorites(message: MessageDto) {
        val saved = _chats.value.firstOrNull { it.type == ChatType.SAVED } ?: run {
            refreshAll()
            _chats.value.firstOrNull { it.type == ChatType.SAVED } ?: return
        }
        val copy = api.forward(message.id, saved.id)
        if (_messages.value[saved.id] != null) merge(saved.id, listOf(copy))
    }

    suspend fun delete(message: MessageDto) {
        api.deleteMessage(message.id)
        sync(message.chatId)
    }

    suspend fun typing(chatId: Long) {
        val now = Clock.System.now().toEpochMilliseconds()
        // One timestamp covers all chats, so at most one typing event goes out per 3000 ms. If one
        // is sent at 0, one at 2999 is skipped and one at 3000 is sent.
        if (now - lastTypingSent < 3_000) return
        lastTypingSent = now
        // The timestamp advances even if the event is not delivered or sending fails.
        runCatching { sendEvent?.invoke(WsEvent.Typing(chatId)) }
    }

    /**
     * With a conflated channel, repeated requests collapse into one pending refresh, and trySend
     * never suspends.
     */
    fun requestRefresh() { refreshRequests.trySend(Unit) }

    /** Обновляет профиль и список чатов; загруженные ленты догоняет, первые 30 незагруженных открывает. */
    suspend fun refreshAll() {
        // A failed profile load keeps the previous profile, but a failed chat list load aborts the
        // refresh.
        runCatching { api.me() }.onSuccess { _profile.value = it }
        val list = api.chats()
        // Сменился сервер — кэш предыдущего инстанса выбрасываем целиком.
        val current = api.serverInstance
        // A null instance neither clears the cache nor replaces the stored one.
        if (current != null && current != instance) {
            _messages.value = emptyMap()
            _drafts.value = emptyMap()
        }
        if (current != null) instance = current
        _chats.value = list
        // Забываем ленты исчезнувших чатов и те, что разошлись с сервером или отстали на 1000+ сообщений.
        val byId = list.associateBy { it.id }
        _messages.update { all ->
            all.filter { (id, loaded) ->
                val dto = byId[id]
                // If cursor is 500, a lastSeq of 1499 keeps the feed, but 1500 or 499 drops it,
                // and the loop below reopens it.
                dto != null &&
                    dto.lastSeq >= loaded.cursor &&
                    (dto.lastSeq - loaded.cursor) < 1000L
            }
        }
        for (chat in list) {
            val loaded = _messages.value[chat.id]
            if (loaded == null) {
                if (list.indexOf(chat) < 30) runCatching { open(chat.id) }
                continue
            }
            if (chat.lastSeq > loaded.cursor) sync(chat.id)
        }
    }

}
