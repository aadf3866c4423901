package mess.desktop.ui

import mess.client.ChatStore
import mess.shared.MessageDto

/** Deletes each of [doomed] through [store], ignoring individual failures. */
internal class DeleteDoomedMessages(
    private val doomed: List<MessageDto>,
    private val store: ChatStore,
) {
    /**
     * Each delete is wrapped separately, so one failed delete never stops the remaining ones.
     */
    suspend operator fun invoke() {
        for (m in doomed) runCatching { store.delete(m) }
    }
}
