/*
 * Turns chat and message data into what the chat list shows, and filters that list. chatRowData
 * builds one ChatRowData from a chat's last message, members, typing ids and draft. searchChats
 * narrows chats by title or member names. searchMessages scans only message pages already held in
 * memory, so its hits depend on what has been loaded.
 */
package mess.ui

import mess.client.ChatMessages
import mess.client.displayTitle
import mess.client.isMuted
import mess.client.previewBody
import mess.client.previewSender
import mess.client.shortWhen
import mess.client.systemText
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MessageKind
import mess.shared.UserDto

/** Pre-formatted data for one chat-list row. */
fun chatRowData(chat: ChatDto, me: UserDto, typingIds: Set<Long>, draft: String?): ChatRowData {
    val last = chat.lastMessage
    // For a direct chat this is the peer; it is null when no member besides me exists, which makes
    // online false.
    val other = chat.members.firstOrNull { it.id != me.id }
    // Groups name the typing members by the first word of each name; any other chat type shows the
    // bare label whenever typingIds is non-empty.
    val typing = when {
        typingIds.isEmpty() -> null
        chat.type == ChatType.GROUP ->
            chat.members.filter { it.id in typingIds }
                .joinToString { it.displayName.substringBefore(' ') } + " печатает…"
        else -> "печатает…"
    }
    // Ticks appear only on my own text messages outside saved chats: seq 10 with readByOthersSeq
    // 12 gives READ, seq 13 gives SENT. A draft keeps just its first line.
    return ChatRowData(
        title   = chat.displayTitle(me),
        sender  = last?.let { previewSender(it, chat, me.id) },
        preview = last?.let { if (it.kind == MessageKind.SYSTEM) systemText(it.text, chat, me.id) else previewBody(it) } ?: "",
        draft   = draft?.takeIf { it.isNotBlank() }?.lineSequence()?.first(),
        typing  = typing,
        time    = last?.let { shortWhen(it.createdAt) } ?: "",
        ticks   = if (last == null || last.senderId != me.id || last.kind != MessageKind.TEXT ||
                      chat.type == ChatType.SAVED) null
                  else if (last.seq <= chat.readByOthersSeq) Ticks.READ else Ticks.SENT,
        unread  = chat.unreadCount,
        muted   = chat.isMuted,
        pinned  = chat.pinnedAt != null,
        online  = chat.type == ChatType.DIRECT && other?.online == true,
    )
}

/** Local filter: title or any non-me member's name/login contains the query (case-insensitive). */
fun searchChats(chats: List<ChatDto>, me: UserDto, query: String): List<ChatDto> {
    val q = query.trim()
    // A blank or whitespace-only query returns the input list unchanged.
    if (q.isEmpty()) return chats
    return chats.filter { c ->
        c.displayTitle(me).contains(q, ignoreCase = true) ||
        c.members.any { it.id != me.id &&
            (it.displayName.contains(q, ignoreCase = true) || it.login.contains(q, ignoreCase = true)) }
    }
}

/**
 * Search text messages across [chats] using the already-loaded page data.
 * Matches text and attachment names; newest hits first, capped at [limit]. Needs ≥2 chars.
 */
fun searchMessages(
    chats: List<ChatDto>,
    loaded: Map<Long, ChatMessages>,
    query: String,
    limit: Int = 50
): List<MessageHit> {
    val q = query.trim()
    // Queries shorter than two characters after trimming return no hits.
    if (q.length < 2) return emptyList()
    // Pages whose chat id is not in chats are dropped.
    val byId = chats.associateBy { it.id }
    return loaded.flatMap { (chatId, page) ->
        val chat = byId[chatId] ?: return@flatMap emptyList()
        // Deleted and non-text messages never match; the text or any attachment name can.
        page.items.filter { m ->
            !m.deleted && m.kind == MessageKind.TEXT &&
                (m.text.contains(q, ignoreCase = true) ||
                 m.attachments.any { it.name.contains(q, ignoreCase = true) })
        }.map { MessageHit(chat, it) }
    }.sortedByDescending { it.message.createdAt }.take(limit)
}
