package mess.desktop.ui

import java.time.LocalDate

import mess.client.dayOf
import mess.shared.MessageDto
import mess.ui.RunPosition

/** A message plus its position within a run of messages. */
internal data class MessageItem(val message: MessageDto, val run: RunPosition) : Row {
    /**
     * Keyed by clientMsgId, the same key PendingItem uses.
     */
    override val key: Any get() = message.clientMsgId
    /**
     * Grouped under the day of createdAt.
     */
    override val day: LocalDate get() = dayOf(message.createdAt)
}
