/*
 * Suspending action that leaves the chat through the store, then calls onLeft; onLeft is skipped
 * if leave throws.
 */
package mess.desktop.ui

import mess.client.ChatStore
import mess.shared.ChatDto

class LeaveChatAction(
    private val store: ChatStore,
    private val chat: ChatDto,
    private val onLeft: () -> Unit,
) {
    suspend operator fun invoke() {
        store.leave(chat.id)
        onLeft()
    }
}
