package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.shared.ChatDto

/** Scrolls the list to a message via [jumpTo]. */
internal class JumpToHandler(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val store: ChatStore,
    private val chat: ChatDto,
    private val currentRows: State<List<Row>>,
    private val highlighted: MutableState<Long?>,
) : (Long) -> Unit {
    /**
     * Passes currentRows as State rather than a list, so the rows it sees are never older than
     * this call; msgId is passed through unchanged.
     */
    override fun invoke(msgId: Long) {
        jumpTo(scope, listState, store, chat, currentRows, highlighted, msgId)
    }
}

/**
 * Pages in older messages (at most 30 pages) until [msgId] is loaded, then scrolls the list to it
 * and highlights it for 1.5 s. Does nothing when the message is not found.
 */
internal fun jumpTo(
    scope: CoroutineScope,
    listState: LazyListState,
    store: ChatStore,
    chat: ChatDto,
    currentRows: State<List<Row>>,
    highlighted: MutableState<Long?>,
    msgId: Long,
) = scope.launch {
    fun index() = currentRows.value.indexOfFirst { it is MessageItem && it.message.id == msgId }
    repeat(30) {
        if (index() < 0 && store.messages.value[chat.id]?.hasOlder == true) {
            runCatching { store.loadOlder(chat.id) }
            delay(100)
        }
    }
    val at = index().takeIf { it >= 0 } ?: return@launch
    listState.animateScrollToItem(at, scrollOffset = -120)
    highlighted.value = msgId
    delay(1500)
    highlighted.value = null
}
