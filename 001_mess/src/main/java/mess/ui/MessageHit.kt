package mess.ui

import mess.shared.ChatDto
import mess.shared.MessageDto

/** A search hit: a message together with the chat it belongs to. */
data class MessageHit(val chat: ChatDto, val message: MessageDto)
