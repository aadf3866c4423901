/*
 * Stand-in for the Mess server: chats, members, per-user chat settings, messages with seq and
 * updatedSeq, system lines, replies, forwards, read marks and the shared media / files / links.
 */
package mess.stubs

import io.ktor.http.HttpStatusCode
import kotlin.uuid.Uuid
import mess.shared.ChatDto
import mess.shared.ChatSettingsRequest
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.MemberDto
import mess.shared.MemberRole
import mess.shared.MessageDto
import mess.shared.MessageKind
import mess.shared.MessagesPage
import mess.shared.ReplyDto
import mess.shared.SendMessageRequest
import mess.shared.SystemEvent
import mess.shared.WsEvent

internal class Member(val userId: Long, var role: MemberRole) {
    var lastReadSeq = 0L
    var pinnedAt: Long? = null
    var archived = false
    var mutedUntil: Long? = null
}

internal class Chat(val id: Long, val type: ChatType, var title: String?) {
    val members = LinkedHashMap<Long, Member>()
    /** Message with seq n at index n - 1. */
    val messages = ArrayList<Msg>()
    /** Bumped by every create, edit and delete; the ChatDto's lastSeq. */
    var updatedSeq = 0L
    var avatarId: String? = null
    var avatarThumbId: String? = null
    val lastSeq get() = messages.size.toLong()
    fun manager(userId: Long) = members[userId]?.role.let { it == MemberRole.OWNER || it == MemberRole.ADMIN }
}

internal class Msg(
    val id: Long,
    val chat: Chat,
    val seq: Long,
    val senderId: Long?,
    val clientMsgId: String,
    val kind: MessageKind,
    var text: String,
    val replyTo: Long?,
    var fileIds: List<String>,
    val forwardedFrom: String?,
    val createdAt: Long,
) {
    var updatedSeq = 0L
    var editedAt: Long? = null
    var deleted = false
}

private val linkPattern = Regex("https?://\\S+", RegexOption.IGNORE_CASE)

internal fun Mess.newChat(type: ChatType, title: String?, members: Map<Long, MemberRole>): Chat {
    val chat = Chat(++lastChatId, type, title)
    members.forEach { (id, role) -> chat.members[id] = Member(id, role) }
    chats[chat.id] = chat
    return chat
}

/** [chatId] if [me] is a member of it. */
internal fun Mess.chatOf(me: User, chatId: Long): Chat {
    val chat = chats[chatId] ?: notFound("Чат не найден")
    if (me.id !in chat.members) forbidden("Вы не участник этого чата")
    return chat
}

private fun Mess.group(me: User, chatId: Long, managers: Boolean = true): Chat {
    val chat = chatOf(me, chatId)
    if (chat.type != ChatType.GROUP) badRequest("Это не группа")
    if (managers && !chat.manager(me.id)) forbidden("Это может только владелец или администратор группы")
    return chat
}

internal fun Mess.chatList(me: User) = chats.values.filter { me.id in it.members }.map { chatDto(it, me.id) }

internal fun Mess.createChat(me: User, r: CreateChatRequest): ChatDto = when (r.type) {
    ChatType.DIRECT -> {
        val otherId = (r.memberIds.distinct() - me.id).singleOrNull() ?: badRequest("Нужен один собеседник")
        if (otherId !in users) notFound("Пользователь не найден")
        val chat = chats.values.firstOrNull { it.type == ChatType.DIRECT && me.id in it.members && otherId in it.members }
            ?: newChat(ChatType.DIRECT, null, mapOf(me.id to MemberRole.MEMBER, otherId to MemberRole.MEMBER))
                .also { push(it.members.keys, WsEvent.ChatsChanged) }
        chatDto(chat, me.id)
    }
    ChatType.GROUP -> {
        val title = checkTitle(r.title)
        val ids = checkNewMembers(me, r.memberIds)
        val chat = newChat(ChatType.GROUP, title, mapOf(me.id to MemberRole.OWNER) + ids.associateWith { MemberRole.MEMBER })
        system(chat, SystemEvent(SystemEvent.CREATED, me.id, title = title))
        push(chat.members.keys, WsEvent.ChatsChanged)
        chatDto(chat, me.id)
    }
    ChatType.SAVED -> badRequest("Избранное создаётся само")
}

private fun checkTitle(title: String?): String {
    val trimmed = title?.trim().orEmpty()
    if (trimmed.isEmpty() || trimmed.length > 128) badRequest("Название: от 1 до 128 символов")
    return trimmed
}

/** Only existing contacts of [me] can be put into a group. */
private fun Mess.checkNewMembers(me: User, ids: List<Long>): List<Long> {
    val chosen = ids.distinct() - me.id
    chosen.forEach { id ->
        if (id !in users) notFound("Пользователь не найден")
        if (id !in contactsOf(me.id)) fail(HttpStatusCode.Forbidden, "not_a_contact", "Можно добавлять только своих контактов")
    }
    return chosen
}

internal fun Mess.renameChat(me: User, chatId: Long, title: String): ChatDto {
    val chat = group(me, chatId)
    chat.title = checkTitle(title)
    system(chat, SystemEvent(SystemEvent.TITLE_CHANGED, me.id, title = chat.title))
    push(chat.members.keys, WsEvent.ChatsChanged)
    return chatDto(chat, me.id)
}

internal fun Mess.setChatAvatar(me: User, chatId: Long, fileId: String): ChatDto {
    val chat = group(me, chatId)
    val file = avatarFile(me, fileId)
    chat.avatarId = file.id
    chat.avatarThumbId = file.thumbnailId ?: file.id
    push(chat.members.keys, WsEvent.ChatsChanged)
    return chatDto(chat, me.id)
}

internal fun Mess.chatSettings(me: User, chatId: Long, r: ChatSettingsRequest): ChatDto {
    val chat = chatOf(me, chatId)
    val member = chat.members.getValue(me.id)
    r.pinned?.let { member.pinnedAt = if (it) now() else null }
    r.archived?.let { member.archived = it }
    r.muteHours?.let { hours ->
        if (hours < 0) badRequest("Неверный срок")
        member.mutedUntil = if (hours == 0) null else now() + hours * 3_600_000L
    }
    push(listOf(me.id), WsEvent.ChatsChanged)
    return chatDto(chat, me.id)
}

internal fun Mess.addMembers(me: User, chatId: Long, userIds: List<Long>): ChatDto {
    val chat = group(me, chatId)
    val ids = checkNewMembers(me, userIds).filter { it !in chat.members }
    if (ids.isNotEmpty()) {
        // New members start caught up: the history is theirs to read, not unread.
        ids.forEach { chat.members[it] = Member(it, MemberRole.MEMBER).apply { lastReadSeq = chat.lastSeq } }
        system(chat, SystemEvent(SystemEvent.MEMBERS_ADDED, me.id, userIds = ids))
        push(chat.members.keys, WsEvent.ChatsChanged)
    }
    return chatDto(chat, me.id)
}

/** [userId] == [me] leaves; otherwise a manager removes a member who is not the owner. */
internal fun Mess.removeMember(me: User, chatId: Long, userId: Long) {
    val chat = group(me, chatId, managers = userId != me.id)
    val target = chat.members[userId] ?: notFound("Участник не найден")
    if (userId != me.id && target.role == MemberRole.OWNER) forbidden("Владельца удалить нельзя")
    chat.members.remove(userId)
    if (target.role == MemberRole.OWNER) {
        // The group keeps an owner: its first admin, else its oldest member.
        (chat.members.values.firstOrNull { it.role == MemberRole.ADMIN } ?: chat.members.values.firstOrNull())
            ?.role = MemberRole.OWNER
    }
    val event = if (userId == me.id) SystemEvent.MEMBER_LEFT else SystemEvent.MEMBER_REMOVED
    system(chat, SystemEvent(event, me.id, userIds = listOf(userId)))
    push(listOf(userId), WsEvent.ChatRemoved(chat.id))
    push(chat.members.keys, WsEvent.ChatsChanged)
}

internal fun Mess.markRead(me: User, chatId: Long, seq: Long) {
    val chat = chatOf(me, chatId)
    val member = chat.members.getValue(me.id)
    val upTo = seq.coerceAtMost(chat.lastSeq)
    if (upTo <= member.lastReadSeq) return
    member.lastReadSeq = upTo
    push(chat.members.keys - me.id, WsEvent.ChatRead(chat.id, me.id, upTo))
    push(listOf(me.id), WsEvent.ChatsChanged)
}

// ── Messages ────────────────────────────────────────────────────────────────

private fun Mess.addMessage(
    chat: Chat,
    senderId: Long?,
    kind: MessageKind,
    text: String,
    clientMsgId: String = Uuid.random().toString(),
    replyTo: Long? = null,
    fileIds: List<String> = emptyList(),
    forwardedFrom: String? = null,
): Msg {
    val msg = Msg(++lastMessageId, chat, chat.lastSeq + 1, senderId, clientMsgId, kind, text, replyTo, fileIds, forwardedFrom, now())
    chat.messages += msg
    messages[msg.id] = msg
    msg.updatedSeq = ++chat.updatedSeq
    // The sender has read up to what they sent.
    senderId?.let { id -> chat.members[id]?.takeIf { it.lastReadSeq < msg.seq }?.lastReadSeq = msg.seq }
    push(chat.members.keys, WsEvent.ChatUpdated(chat.id, chat.updatedSeq))
    senderId?.let { push(chat.members.keys - it, WsEvent.ChatRead(chat.id, it, msg.seq)) }
    return msg
}

private fun Mess.system(chat: Chat, event: SystemEvent) =
    addMessage(chat, null, MessageKind.SYSTEM, wire.encodeToString(SystemEvent.serializer(), event))

/** Marks [msg] changed: a new updatedSeq, and the members are told. */
internal fun Mess.touch(msg: Msg) {
    msg.updatedSeq = ++msg.chat.updatedSeq
    push(msg.chat.members.keys, WsEvent.ChatUpdated(msg.chat.id, msg.chat.updatedSeq))
}

internal fun Mess.messagesBefore(me: User, chatId: Long, before: Long?): MessagesPage {
    val chat = chatOf(me, chatId)
    val end = ((before ?: Long.MAX_VALUE) - 1).coerceIn(0, chat.lastSeq).toInt()
    val start = (end - PAGE).coerceAtLeast(0)
    return MessagesPage(chat.messages.subList(start, end).map { msgDto(it) }, start > 0)
}

internal fun Mess.messagesSince(me: User, chatId: Long, since: Long): MessagesPage {
    val changed = chatOf(me, chatId).messages.filter { it.updatedSeq > since }.sortedBy { it.updatedSeq }
    return MessagesPage(changed.take(SINCE_PAGE).map { msgDto(it) }, changed.size > SINCE_PAGE)
}

internal fun Mess.send(me: User, chatId: Long, r: SendMessageRequest): MessageDto {
    val chat = chatOf(me, chatId)
    if (r.clientMsgId.isBlank()) badRequest("Нет clientMsgId")
    // A retried send delivers once.
    chat.messages.firstOrNull { it.senderId == me.id && it.clientMsgId == r.clientMsgId }?.let { return msgDto(it) }
    val fileIds = r.fileIds.distinct().onEach { readyFile(it) }
    if (r.text.isBlank() && fileIds.isEmpty()) badRequest("Пустое сообщение")
    if (r.text.length > MAX_TEXT) badRequest("Слишком длинное сообщение")
    r.replyTo?.let { if (messages[it]?.chat !== chat) badRequest("Цитируемое сообщение не из этого чата") }
    return msgDto(addMessage(chat, me.id, MessageKind.TEXT, r.text, r.clientMsgId, r.replyTo, fileIds))
}

/** [messageId] if it is [me]'s own, live message. */
private fun Mess.ownMessage(me: User, messageId: Long): Msg {
    val msg = messages[messageId] ?: notFound("Сообщение не найдено")
    chatOf(me, msg.chat.id)
    if (msg.senderId != me.id || msg.kind != MessageKind.TEXT) forbidden("Можно менять только свои сообщения")
    if (msg.deleted) fail(HttpStatusCode.Gone, "not_found", "Сообщение удалено")
    return msg
}

internal fun Mess.edit(me: User, messageId: Long, text: String): MessageDto {
    val msg = ownMessage(me, messageId)
    if (text.isBlank() && msg.fileIds.isEmpty()) badRequest("Пустое сообщение")
    if (text.length > MAX_TEXT) badRequest("Слишком длинное сообщение")
    msg.text = text
    msg.editedAt = now()
    touch(msg)
    return msgDto(msg)
}

internal fun Mess.deleteMessage(me: User, messageId: Long): MessageDto {
    val msg = ownMessage(me, messageId)
    msg.deleted = true
    msg.text = ""
    msg.fileIds = emptyList()
    touch(msg)
    return msgDto(msg)
}

internal fun Mess.forward(me: User, messageId: Long, targetId: Long): MessageDto {
    val msg = messages[messageId] ?: notFound("Сообщение не найдено")
    chatOf(me, msg.chat.id)
    val target = chatOf(me, targetId)
    if (msg.deleted || msg.kind != MessageKind.TEXT) badRequest("Это сообщение нельзя переслать")
    val origin = msg.forwardedFrom ?: msg.senderId?.let { users[it]?.displayName } ?: ""
    return msgDto(addMessage(target, me.id, MessageKind.TEXT, msg.text, fileIds = msg.fileIds, forwardedFrom = origin))
}

internal fun Mess.shared(me: User, chatId: Long, kind: String, before: Long?): MessagesPage {
    val chat = chatOf(me, chatId)
    fun media(id: String) = files[id]?.mime?.let { it.startsWith("image/") || it.startsWith("video/") } == true
    val matches: (Msg) -> Boolean = when (kind) {
        "media" -> { m -> m.fileIds.any(::media) }
        "files" -> { m -> m.fileIds.any { !media(it) } }
        "links" -> { m -> linkPattern.containsMatchIn(m.text) }
        else -> badRequest("kind: media, files или links")
    }
    val found = chat.messages.asReversed().asSequence()
        .filter { !it.deleted && it.kind == MessageKind.TEXT && it.seq < (before ?: Long.MAX_VALUE) && matches(it) }
        .take(SHARED_PAGE + 1).toList()
    return MessagesPage(found.take(SHARED_PAGE).map { msgDto(it) }, found.size > SHARED_PAGE)
}

// ── Wire forms ──────────────────────────────────────────────────────────────

internal fun Mess.chatDto(chat: Chat, userId: Long): ChatDto {
    val me = chat.members.getValue(userId)
    val unread = chat.messages.subList(me.lastReadSeq.toInt(), chat.messages.size)
        .count { it.senderId != userId && it.kind == MessageKind.TEXT && !it.deleted }
    return ChatDto(
        id = chat.id,
        type = chat.type,
        title = chat.title,
        members = chat.members.values.map { m ->
            val user = users.getValue(m.userId)
            MemberDto(user.id, user.login, user.displayName, m.role, user.avatarThumbId, online(user.id), user.lastSeenAt)
        },
        lastSeq = chat.updatedSeq,
        lastReadSeq = me.lastReadSeq,
        readByOthersSeq = chat.members.values.filter { it.userId != userId }.maxOfOrNull { it.lastReadSeq } ?: 0,
        unreadCount = unread,
        lastMessage = chat.messages.lastOrNull { !it.deleted }?.let { msgDto(it) },
        pinnedAt = me.pinnedAt,
        archived = me.archived,
        mutedUntil = me.mutedUntil?.takeIf { it > now() },
        avatarId = chat.avatarId,
        avatarThumbId = chat.avatarThumbId,
    )
}

internal fun Mess.msgDto(msg: Msg): MessageDto = MessageDto(
    id = msg.id,
    chatId = msg.chat.id,
    seq = msg.seq,
    updatedSeq = msg.updatedSeq,
    senderId = msg.senderId,
    clientMsgId = msg.clientMsgId,
    kind = msg.kind,
    text = msg.text,
    replyTo = msg.replyTo,
    createdAt = msg.createdAt,
    editedAt = msg.editedAt,
    deleted = msg.deleted,
    attachments = msg.fileIds.mapNotNull { files[it]?.let(::fileDto) },
    forwardedFrom = msg.forwardedFrom,
    reply = msg.replyTo?.let { messages[it] }?.let { quoted ->
        ReplyDto(
            id = quoted.id,
            seq = quoted.seq,
            senderId = quoted.senderId,
            senderName = quoted.senderId?.let { users[it]?.displayName }.orEmpty(),
            text = quoted.text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(),
            deleted = quoted.deleted,
            attachment = quoted.fileIds.firstOrNull()?.let { files[it] }?.let(::fileDto),
        )
    },
)

private const val PAGE = 50
private const val SINCE_PAGE = 100
private const val SHARED_PAGE = 30
private const val MAX_TEXT = 10_000
