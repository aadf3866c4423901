package mess.client

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Client-side mirror of what the server knows. Owns the event stream and exposes
 * profile, chats, messages, typing, drafts and connection state as flows.
 */
class ChatStore(
    private val api: MessApi,
    me: UserDto,
    private val scope: CoroutineScope,
    /** optional local cache the store restores from */
    private val cache: ChatCache? = null,
) {
    private val _profile = MutableStateFlow(me)
    val profile = _profile.asStateFlow()
    val me: UserDto get() = _profile.value

    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    val chats = _chats.asStateFlow()

    private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())
    val messages = _messages.asStateFlow()

    private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())
    val pending = _pending.asStateFlow()

    private val _typing = MutableStateFlow<Map<Long, Set<Long>>>(emptyMap())
    val typing = _typing.asStateFlow()

    private val _drafts = MutableStateFlow<Map<Long, String>>(emptyMap())
    val drafts = _drafts.asStateFlow()

    private val _connection = MutableStateFlow(ConnectionState.CONNECTING)
    val connection = _connection.asStateFlow()

    private val chatLocks = mutableMapOf<Long, Mutex>()
    private var instance: String? = null
    /**
     * A conflated channel keeps at most one pending refresh, so many requests made while one is
     * queued collapse into a single refresh.
     */
    private val refreshRequests = Channel<Unit>(Channel.CONFLATED)
    private var sendEvent: (suspend (WsEvent) -> Unit)? = null
    private var lastTypingSent = 0L

    /** the media cache used for thumbnails */
    private val thumbnails = Thumbnails(api)

    /** starts the background sync loops and keeps the event stream connected */
    fun start(): Job = scope.launch {
        restoreFromCache()
        // polling loops run alongside the event stream
        launch { pollChats() }
        launch { pollMessages() }
        var backoff = 1_000L
        while (isActive) {
            _connection.value = ConnectionState.CONNECTING
            try {
                api.events(onEvent = { event ->
                    backoff = 1_000
                    apply(event)
                }, onConnected = {
                    sendEvent = ::send
                    _connection.value = ConnectionState.LIVE
                    // an event can have been missed while the socket was down - sync everything the user is in
                    scope.launch { refreshChats() }
                    _messages.value.keys.forEach { scope.launch { sync(it) } }
                })
            } catch (e: CancellationException) {
                // Cancellation must be rethrown here, or the catch-all below would swallow it and
                // the loop would keep reconnecting after the scope is cancelled.
                throw e
            } catch (e: ApiError) {
                // unauthorized ends the loop; any other server error reconnects after the backoff
                if (e.status == 401) return@launch
            } catch (_: Exception) {
                // network down: fall through to the backoff
            }
            // Sending stays disabled until the next onConnected sets it again.
            sendEvent = null
            _connection.value = ConnectionState.OFFLINE
            delay(backoff)
            // Each failed attempt doubles the wait up to 30 s (1 s, 2 s, 4 s, 8 s, 16 s, then 30
            // s). Any received event resets it to 1 s.
            backoff = (backoff * 2).coerceAtMost(30_000)
        }
    }

    /** fetch the first page of a chat if it isn't loaded yet, then sync it */
    suspend fun open(chatId: Long) {
        // a chat already in memory only needs the sync below
        if (_messages.value[chatId] == null) {
            val mutex = lock(chatId)
            mutex.withLock {
                val page = api.messagesBefore(chatId, before = null)
                _messages.update {
                    // syncedSeq is the highest updatedSeq on the first page, or 0 when the page is
                    // empty, so the following sync starts from there.
                    it + (chatId to ChatMessages(
                        page = page.messages,
                        hasOlder = page.hasMore,
                        syncedSeq = page.messages.maxOfOrNull { m -> m.updatedSeq } ?: 0,
                    ))
                }
            }
        }
        // This runs whether or not the chat was already loaded.
        sync(chatId)
    }

    private companion object {
        const val CACHED_PER_CHAT = 100
        const val STALE_AFTER = 1000L
        const val PRELOADED_CHATS = 30

        val cacheJson = Json { ignoreUnknownKeys = true }
    }
}
