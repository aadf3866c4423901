/*
 * Lays out a chat's message area inside a box that knows its size: a reversed lazy list of rows,
 * with a floating day label and a scroll-to-bottom button drawn over it. All UI state is passed in
 * by the caller and shared with each row item. The file also holds the text labels for a selection
 * bar and a helper that starts a forward action.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.dayLabel
import mess.shared.ChatDto
import mess.shared.MessageDto
import mess.ui.FloatingDate
import mess.ui.ScrollDownButton
import mess.ui.TgColors

@Composable
private fun BoxWithConstraintsScope.chatScreenContent(
    listState: LazyListState, rows: List<Row>, chat: ChatDto, store: ChatStore,
    scope: CoroutineScope, api: MessApi, editing: MutableState<MessageDto?>,
    replyTo: MutableState<MessageDto?>, forwarding: MutableState<List<MessageDto>?>,
    selected: SnapshotStateList<Long>, highlighted: MutableState<Long?>,
    currentRows: State<List<Row>>, downloads: SnapshotStateMap<String, DownloadState>,
    topDay: State<LocalDate?>, showDate: MutableState<Boolean>,
    awayFromBottom: State<Boolean>,
) {
    // The bubble width limit is 75% of the available width, capped at 560dp. For example, 600dp
    // gives 450dp, and 1000dp gives 560dp.
    val maxBubble = minOf(maxWidth * 0.75f, 560.dp)
    // Reversed: the first item sits at the bottom of the chat
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        reverseLayout = true,
    ) {
        // With reverseLayout, this spacer is item 0 and sits at the very bottom, leaving an 8dp
        // gap under the newest row. Scrolling to index 0 therefore lands at the bottom.
        item { Spacer(Modifier.height(8.dp)) }
        // Keying by row.key lets item state and scroll position follow each row when rows are
        // inserted or removed.
        items(rows, key = { it.key }) { row ->
            chatRowItem(row, chat, store, maxBubble, downloads, scope, api,
                editing, replyTo, forwarding, selected, currentRows, listState,
                highlighted)
        }
    }
    // The label is null while no top day is known.
    FloatingDate(
        label = topDay.value?.let { dayLabel(it) },
        visible = showDate.value,
        modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
    )
    // The button appears only when the list is scrolled away from the bottom. It shows the chat's
    // unread count.
    if (awayFromBottom.value) {
        ScrollDownButton(
            unread = chat.unreadCount,
            onClick = { scope.launch { listState.animateScrollToItem(0) } },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        )
    }
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.selectionBarForwardLabel(
    count: Int,
) {
    Text("Переслать $count")
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.selectionBarCopyLabel(
    tg: TgColors,
) {
    Text("Копировать", color = tg.accent)
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.selectionBarDeleteLabel(
    count: Int,
) {
    // The destructive action uses a fixed red rather than a theme colour.
    Text("Удалить $count", color = Color(0xFFE53935))
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.selectionBarCancelLabel(
    tg: TgColors,
) {
    Text("Отмена", color = tg.accent)
}

/**
 * Clears the forwarding state and the selection right away, then starts the forward in the
 * background without waiting for it. The messages are passed in separately, so resetting
 * forwarding does not lose them.
 */
private fun forwardAndClear(
    selected: SnapshotStateList<Long>, scope: CoroutineScope,
    forwarding: MutableState<List<MessageDto>?>, store: ChatStore, msgs: List<MessageDto>, target: Long,
) {
    forwarding.value = null
    selected.clear()
    scope.launch(block = ForwardMessagesAction(store, msgs, target))
}
