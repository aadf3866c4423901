package mess.client

import kotlinx.serialization.Serializable
import mess.shared.MessageDto

/** Всё, что открытый чат знает о своих сообщениях. */
@Serializable
data class ChatMessages(
    val items: List<MessageDto> = emptyList(),
    val hasOlder: Boolean = true,
    val cursor: Long = 0L,
)
