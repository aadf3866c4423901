package mess.desktop.ui

import java.time.LocalDate

import mess.client.PendingMessage

/** A message that is still pending; it is always placed under today. */
internal data class PendingItem(val pending: PendingMessage) : Row {
    override val key: Any get() = pending.clientMsgId
    /**
     * Read on every access, so after midnight the item moves to the new day.
     */
    override val day: LocalDate get() = LocalDate.now()
}
