package mess.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.MessageDto

/** Marks the row's message for forwarding. */
internal class ForwardAction(
    private val row: Row,
    private val forwarding: MutableState<List<MessageDto>?>,
) : () -> Unit {
    /**
     * Replaces any earlier forwarding list with a one-element list of this message.
     */
    override fun invoke() { forwarding.value = listOf((row as MessageItem).message) }
}

/** Sends the picked messages to the chosen target; failures are ignored. */
internal class ForwardMessagesAction(
    private val store: ChatStore,
    private val messages: List<MessageDto>,
    private val target: Long,
) : suspend (CoroutineScope) -> Unit {
    /**
     * runCatching catches every Throwable from forward, so a failed forward is never passed back
     * to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scope.runCatching { store.forward(messages, target) }
    }
}
