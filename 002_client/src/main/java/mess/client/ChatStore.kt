package mess.client

import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mess.shared.ChatDto
import mess.shared.ChatSettingsRequest
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.FileDto
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.MessageDto
import mess.shared.ReplyDto
import mess.shared.SendMessageRequest
import mess.shared.UpdateProfileRequest
import mess.shared.UserDto
import mess.shared.WsEvent

/**
 * Порядок чатов: сначала по времени закрепления (свежее — выше), затем по
 * времени последнего сообщения (свежее — выше).
 */
val chatOrder: Comparator<ChatDto> =
    compareByDescending<ChatDto> { it.pinnedAt ?: 0L }
        .thenByDescending { it.lastMessage?.createdAt ?: 0L }

/** Имя чата: «Избранное» для сохранённых, иначе заголовок или имя первого собеседника, иначе «Чат». */
fun ChatDto.displayTitle(me: UserDto): String =
    if (type == ChatType.SAVED) {
        "Избранное"
    } else {
        // Only a null title falls through to a member; if no member's id differs from me's, or
        // members is empty, "Чат" is used.
        title ?: members.firstOrNull { it.id != me.id }?.displayName ?: "Чат"
    }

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

    /** Loaded chats. */
    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    val chats = _chats.asStateFlow()

    private val _messages = MutableStateFlow<Map<Long, ChatMessages>>(emptyMap())
    val messages = _messages.asStateFlow()

    private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())
    val pending = _pending.asStateFlow()

    /** Chat id to user ids currently typing; entries time out after a while. */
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
    /** Chats that got new or changed messages, as [WsEvent.ChatUpdated] tells. */
    private val updatedChats = Channel<Long>(Channel.UNLIMITED)
    /** Отправка событий в сокет. */
    private var sendEvent: (suspend (WsEvent) -> Unit)? = null
    private var lastTypingSent = 0L

    /** the media cache used for thumbnails */
    val thumbnails = Thumbnails(api)

    /** starts the background sync loops and keeps the event stream connected */
    fun start(): Job = scope.launch {
        restoreFromCache()
        // polling loops run alongside the event stream
        launch { pollChats() }
        launch { pollMessages() }
        launch { saveToCacheContinuously() }
        var backoff = 1_000L
        while (isActive) {
            _connection.value = ConnectionState.CONNECTING
            try {
                api.events(onEvent = { event ->
                    backoff = 1_000
                    handle(event)
                }, onConnected = {
                    sendEvent = ::send
                    _connection.value = ConnectionState.ONLINE
                    // an event can have been missed while the socket was down - sync everything the user is in
                    scope.launch { requestRefresh() }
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

    /** Serves [requestRefresh]: one [refreshAll] per queued request; a failed one waits for the next request. */
    private suspend fun pollChats() {
        for (request in refreshRequests) {
            try {
                refreshAll()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }

    /** Catches up a loaded chat at once when it changes; the list's counters follow through a refresh. */
    private suspend fun pollMessages() {
        for (chatId in updatedChats) {
            if (_messages.value[chatId] != null) runCatching { sync(chatId) }
            requestRefresh()
        }
    }

    /** Sends [event] over the socket this store is connected through. */
    private suspend fun send(event: WsEvent) = api.send(event)

    /** fetch the first page of a chat if it isn't loaded yet, then sync it */
    suspend fun open(chatId: Long) {
        // a chat already in memory only needs the sync below
        if (_messages.value[chatId] == null) {
            val mutex = lock(chatId)
            mutex.withLock {
                val page = api.messagesBefore(chatId, before = null)
                _messages.update {
                    // cursor is the highest updatedSeq on the first page, or 0 when the page is
                    // empty, so the following sync starts from there.
                    it + (chatId to ChatMessages(
                        items = page.messages,
                        hasOlder = page.hasMore,
                        cursor = page.messages.maxOfOrNull { m -> m.updatedSeq } ?: 0,
                    ))
                }
            }
        }
        // This runs whether or not the chat was already loaded.
        sync(chatId)
    }

    // A reactive store holding chats, messages and pending sends, fed by [MessApi] calls.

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

    fun quoteOf(message: MessageDto): ReplyDto = ReplyDto(
        id = message.id,
        seq = message.seq,
        senderId = message.senderId,
        senderName = _chats.value.find { it.id == message.chatId }
            ?.members?.find { it.id == message.senderId }?.displayName ?: "",
        text = message.text.lineSequence().firstOrNull { it.isNotBlank() } ?: "",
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
                fileIds = fileIds,
                replyTo = pending.reply?.id,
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
        // Per chat, the higher read position stays: a ChatRead that landed after this list was asked for.
        _chats.update { old ->
            val readSeq = old.associate { it.id to it.readByOthersSeq }
            list.map { it.copy(readByOthersSeq = maxOf(it.readByOthersSeq, readSeq[it.id] ?: 0)) }
        }
        // Забываем ленты исчезнувших чатов и те, что разошлись с сервером или отстали на 1000+ сообщений.
        val byId = list.associateBy { it.id }
        _messages.update { all ->
            all.filter { (id, loaded) ->
                val dto = byId[id]
                // If cursor is 500, a lastSeq of 1499 keeps the feed, but 1500 or 499 drops it,
                // and the loop below reopens it.
                dto != null &&
                    dto.lastSeq >= loaded.cursor &&
                    (dto.lastSeq - loaded.cursor) < STALE_AFTER
            }
        }
        for (chat in list) {
            val loaded = _messages.value[chat.id]
            if (loaded == null) {
                if (list.indexOf(chat) < PRELOADED_CHATS) runCatching { open(chat.id) }
                continue
            }
            if (chat.lastSeq > loaded.cursor) sync(chat.id)
        }
    }

    // Client-side store for the own profile, the chat list and per-chat drafts.

    /** Keep one chat's draft: empty/blank text clears it. */
    public fun setDraft(chatId: Long, text: String) {
        // The update lambda may rerun if another caller changes the map first. Removing blank text
        // keeps blank strings out of the map.
        _drafts.update { drafts ->
            if (text.isBlank()) drafts - chatId else drafts + (chatId to text)
        }
    }

    // Chat-list settings: each RPC returns the server's fresh ChatDto, which replaces
    // the matching list entry before the list is re-sorted by chatOrder.
    suspend fun pin(chatId: Long, pinned: Boolean) {
        applySettings(chatId, ChatSettingsRequest(pinned = pinned))
    }

    suspend fun archive(chatId: Long, archived: Boolean) {
        applySettings(chatId, ChatSettingsRequest(archived = archived))
    }

    suspend fun mute(chatId: Long, hours: Int) {
        applySettings(chatId, ChatSettingsRequest(muteHours = hours))
    }

    private suspend fun applySettings(chatId: Long, request: ChatSettingsRequest) {
        val updated = api.chatSettings(chatId, request)
        // map only swaps an existing entry, so a chat missing from the list stays missing.
        // Re-sorting is needed because a changed pinned or archived flag can move the chat.
        _chats.update { chats -> chats.map { if (it.id == chatId) updated else it }.sortedWith(chatOrder) }
    }

    /** Own profile editing. */
    suspend fun updateProfile(displayName: String? = null, bio: String? = null) {
        // The profile is assigned only after the call returns, so a failed call leaves the old
        // value.
        _profile.value = api.updateProfile(UpdateProfileRequest(displayName, bio))
        requestRefresh()
    }

    /** Upload [picture] and set it as the new avatar. */
    suspend fun setAvatar(picture: UploadSource) {
        // The upload must finish first because setAvatar needs its file id. If setAvatar throws,
        // the old profile stays.
        val file = api.upload(picture)
        _profile.value = api.setAvatar(file.id)
        requestRefresh()
    }

    suspend fun removeAvatar() {
        _profile.value = api.removeAvatar()
        requestRefresh()
    }

    /** The server's Google sign-in configuration. */
    suspend fun googleConfig(): GoogleConfigDto = api.googleConfig()

    suspend fun linkGoogle(credential: GoogleCredential) {
        _profile.value = api.linkGoogle(credential)
    }

    suspend fun unlinkGoogle() {
        _profile.value = api.unlinkGoogle()
    }

    /** Group-chat branding; the returned chat goes through replaceChat. */
    suspend fun setGroupAvatar(chatId: Long, picture: UploadSource) {
        val file = api.upload(picture)
        replaceChat(api.setGroupAvatar(chatId, file.id))
    }

    suspend fun renameGroup(chatId: Long, title: String) {
        replaceChat(api.renameChat(chatId, title))
    }

    // Holds the chat list and typing state, and the operations that change them:
    // adding and removing members, starting chats, leaving, and handling incoming
    // server events.
    suspend fun addMembers(chatId: Long, userIds: List<Long>) {
        replaceChat(api.addMembers(chatId, userIds))
    }

    /** Removes a member, then reloads all chats. */
    suspend fun removeMember(chatId: Long, userId: Long) {
        api.removeMember(chatId, userId)
        refreshAll()
    }

    private fun replaceChat(chat: ChatDto) {
        // Only swaps a chat already in the list. A chat that is not loaded is not added.
        _chats.update { list -> list.map { if (it.id == chat.id) chat else it } }
    }

    /** Opens a direct chat and puts it at the top. */
    suspend fun startDirect(contactId: Long): ChatDto {
        val chat = api.createChat(CreateChatRequest(ChatType.DIRECT, listOf(contactId)))
        return addChat(chat)
    }

    suspend fun createGroup(title: String, memberIds: List<Long>): ChatDto {
        return addChat(api.createChat(CreateChatRequest(ChatType.GROUP, memberIds, title)))
    }

    /** Leaves a chat and drops it from the local list. */
    suspend fun leave(chatId: Long) {
        // If the server call throws, dropChat is never reached and the chat stays listed.
        api.removeMember(chatId, me.id)
        dropChat(chatId)
    }

    private fun addChat(chat: ChatDto): ChatDto {
        // Puts the chat first and drops any older copy with the same id, so the list never holds
        // it twice.
        _chats.update { listOf(chat) + it.filterNot { c -> c.id == chat.id } }
        return chat
    }

    internal suspend fun handle(event: WsEvent) {
        when (event) {
            is WsEvent.ChatsChanged -> requestRefresh()
            is WsEvent.ChatUpdated -> updatedChats.trySend(event.chatId)
            is WsEvent.ChatRead -> _chats.update { list ->
                list.map {
                    // maxOf keeps the read position from moving back when ChatRead events arrive
                    // late, out of order or twice.
                    if (it.id == event.chatId) it.copy(readByOthersSeq = maxOf(it.readByOthersSeq, event.seq)) else it
                }
            }
            is WsEvent.ChatRemoved -> dropChat(event.chatId)
            is WsEvent.Presence -> _chats.update { list ->
                list.map { chat ->
                    if (chat.members.none { it.id == event.userId }) chat else chat.copy(
                        members = chat.members.map {
                            // A null lastSeenAt in the event keeps the last known value.
                            if (it.id == event.userId) it.copy(
                                online = event.online,
                                lastSeenAt = event.lastSeenAt ?: it.lastSeenAt
                            ) else it
                        }
                    )
                }
            }
            is WsEvent.Typing -> {
                _typing.update { map ->
                    val current = map[event.chatId] ?: emptySet()
                    map + (event.chatId to current + event.userId)
                }
                // Typing indicators expire after five seconds.
                scope.launch {
                    // Each Typing event starts its own five-second timer. An earlier timer can
                    // clear a user that a later event re-added. Clearing leaves an empty set under
                    // the chat id instead of removing the key.
                    delay(5_000)
                    _typing.update { map ->
                        val current = map[event.chatId] ?: emptySet()
                        map + (event.chatId to current - event.userId)
                    }
                }
            }
        }
    }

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
            val current = all[chatId] ?: ChatMessages(hasOlder = true)
            val windowStart = current.items.firstOrNull()?.seq
            val byId = current.items.associateBy { it.id }.toMutableMap()
            // Messages older than the loaded window are only applied if they are already known, or when
            // the window reaches the chat's start, with no older page left to load.
            incoming.forEach { message ->
                if (windowStart == null || !current.hasOlder || message.seq >= windowStart || byId.containsKey(message.id)) byId[message.id] = message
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
        // A refresh whose answer left before the chat went would list it again; the next one drops it.
        requestRefresh()
    }

    private fun updatePending(clientMsgId: String, change: (PendingMessage) -> PendingMessage) =
        _pending.update { list -> list.map { if (it.clientMsgId == clientMsgId) change(it) else it } }

    /**
     * Each chat gets one Mutex that is reused, so syncs of the same chat run one at a time.
     */
    private fun lock(chatId: Long) = chatLocks.getOrPut(chatId) { Mutex() }

    fun draft(chatId: Long): String = _drafts.value[chatId] ?: ""

    // --- disk cache ---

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
                // 100 with hasOlder set so older ones can be loaded again.
                val trimmedMessages = msgs.mapValues { (_, cm) ->
                    if (cm.items.size <= CACHED_PER_CHAT) cm else cm.copy(items = cm.items.takeLast(CACHED_PER_CHAT), hasOlder = true)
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
        const val CACHED_PER_CHAT = 100
        const val STALE_AFTER = 1000L
        const val PRELOADED_CHATS = 30

        // Lenient JSON for the on-disk snapshot.
        val cacheJson = Json { ignoreUnknownKeys = true }
    }
}
