package mess.desktop.ui

import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore

/** Tells the store that the user is typing in [chatId]. */
internal class TypingAction(private val store: ChatStore, private val chatId: Long) : suspend (CoroutineScope) -> Unit {
    /**
     * Unlike ForwardAction, exceptions from typing reach the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        store.typing(chatId)
    }
}
