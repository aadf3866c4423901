package mess.client

import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.UserDto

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
