/*
 * Renders one entry of a chat's list according to its row kind: a day separator, a message with
 * its action callbacks, or a pending item shown through PendingBubble. For message rows it wraps
 * the shared states handed in by the caller (editing, reply target, forward list, selection,
 * highlight) in action objects, so MessageItemView changes the caller's state rather than its own.
 */
package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.dayLabel
import mess.shared.ChatDto
import mess.shared.MessageDto
import mess.ui.ServiceRow

@Composable
internal fun chatRowItem(
    row: Row,
    chat: ChatDto,
    store: ChatStore,
    maxBubble: Dp,
    downloads: SnapshotStateMap<String, DownloadState>,
    scope: CoroutineScope,
    api: MessApi,
    editing: MutableState<MessageDto?>,
    replyTo: MutableState<MessageDto?>,
    forwarding: MutableState<List<MessageDto>?>,
    selected: SnapshotStateList<Long>,
    currentRows: State<List<Row>>,
    listState: LazyListState,
    highlighted: MutableState<Long?>,
) {
    when (row) {
        is DayRow -> {
            ServiceRow(dayLabel(row.day))
        }

        is MessageItem -> {
            // Each callback is remembered and only rebuilt when one of its captured inputs changes.
            val onDownload = remember(scope, api) { FileDownloadHandler(scope, api, downloads) }
            val onEdit = remember(editing, row) { EditMessageAction(row, editing) }
            val onDelete = remember(scope, store, row) { DeleteMessageAction(scope, store, row) }
            val onSave = remember(scope, store, row) { SaveToFavoritesAction(scope, store, row) }
            // Also keyed on editing because the reply action is handed the editing state as well
            // as the reply target.
            val onReply = remember(replyTo, row, editing) { ReplyAction(row, replyTo, editing) }
            val onForward = remember(forwarding, row) { ForwardAction(row, forwarding) }
            val onSelect = remember(selected, row) { ToggleSelectionAction(selected, row) }
            // null means selection mode is off
            val isSelected = if (selected.isEmpty()) {
                null
            } else {
                // Once any id is selected, every message row gets true or false: with selected =
                // [7], id 7 gets true and id 8 gets false.
                selected.contains(row.message.id)
            }
            // Reading the value here makes the row recompose when the highlight moves. With
            // highlighted 42, only the row whose id is 42 passes true.
            val highlightedId: Long? = highlighted.value
            val id = row.message.id
            // currentRows is keyed as a State object, not as its list, so this handler is not
            // rebuilt each time the rows change.
            val onReplyClick = remember(scope, currentRows, store, chat, listState, highlighted) {
                JumpToHandler(scope, listState, store, chat, currentRows, highlighted)
            }
            MessageItemView(
                row,
                chat,
                store,
                maxBubble,
                downloads,
                onDownload,
                onEdit,
                onDelete,
                onSave,
                onReply,
                onForward,
                onSelect,
                isSelected,
                highlightedId == id,
                onReplyClick,
            )
        }

        is PendingItem -> {
            // A pending row gets no action callbacks, only its data, the store and the bubble
            // width.
            PendingBubble(
                row.pending,
                store,
                maxBubble,
            )
        }
    }
}
