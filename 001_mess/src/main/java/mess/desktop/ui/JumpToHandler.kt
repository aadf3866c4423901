package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.ChatDto

/** Scrolls the list to a message via [jumpTo]. */
private class JumpToHandler(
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
