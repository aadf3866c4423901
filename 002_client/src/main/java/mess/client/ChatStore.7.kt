package mess.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.WsEvent

// Holds the chat list and typing state, and the operations that change them:
// adding and removing members, starting chats, leaving, and handling incoming
// server events.
class ChatStore(
    private val api: MessApi,
    private val scope: CoroutineScope
) {
    /** Loaded chats. */
    private val _chats = MutableStateFlow<List<ChatDto>>(emptyList())
    /** Chat id to user ids currently typing; entries time out after a while. */
    private val _typing = MutableStateFlow<Map<Long, Set<Long>>>(emptyMap())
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
        api.removeMember(chatId, getMe().id)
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
}
