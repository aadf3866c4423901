package mess.desktop.ui

import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.MessageDto

/** Sends the picked messages to the chosen target; failures are ignored. */
private class ForwardAction(
    private val store: ChatStore,
    private val messages: List<MessageDto>,
    private val target: Long,
) : suspend CoroutineScope.() -> Unit {
    /**
     * runCatching catches every Throwable from forward, so a failed forward is never passed back
     * to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scope.runCatching { store.forward(messages, target) }
    }
}
