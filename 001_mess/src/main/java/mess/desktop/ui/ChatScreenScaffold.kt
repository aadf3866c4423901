/*
 * Builds the desktop chat screen: a top bar, then either in-chat search hits or the message list,
 * then the composer. ChatScreen collects the store's messages, outbox and typing flows, merges
 * this chat's loaded messages and queued outbox entries into rows, and shows them in a lazy list
 * whose scrolling asks the store for older pages. Editing, reply target, forward list, selection
 * and the search query are remembered per chat id, so switching chats resets them. Search hits and
 * quote clicks share jumpTo: page older history until the target row exists, scroll to it, then
 * highlight it briefly.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.dayLabel
import mess.client.displayTitle
import mess.desktop.FileUploadSource
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MessageDto
import mess.ui.MessageHit
import mess.ui.searchMessages

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    store: ChatStore,
    chat: ChatDto,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val messagesAll by store.messages.collectAsState()
    val outbox by store.pending.collectAsState()
    // Member lookup by id, used only to name typing members in a group subtitle.
    val contactsMap = chat.members.associateBy { it.id }
    val loadingMore = remember { mutableStateOf(false) }
    val typing by store.typing.collectAsState()
    // No entry for this chat means nobody is typing, so the subtitle falls through to the
    // non-typing cases.
    val typingIds = typing[chat.id] ?: emptySet()

    // Keyed on chat.id, so opening another chat drops any edit in progress along with the reply
    // target and query below.
    var editing by remember(chat.id) { mutableStateOf<MessageDto?>(null) }
    var replyTo by remember(chat.id) { mutableStateOf<MessageDto?>(null) }
    var inChatQuery by remember(chat.id) { mutableStateOf("") }
    var gallery by remember(chat.id) { mutableStateOf<GalleryState?>(null) }
    var detail by remember(chat.id) { mutableStateOf(false) }
    // Bumped to force a refetch of members after the group-details dialog adds one.
    var memberVersion by remember(chat.id) { mutableStateOf(0) }
    var forwarding by remember(chat.id) { mutableStateOf<List<MessageDto>>(emptyList()) }
    // Not keyed on the chat, so download progress survives a chat switch.
    val downloads = remember { mutableStateMapOf<String, DownloadState>() }
    // Multi-selection: ids -> message. Non-empty puts the header in select mode.
    val selected = remember(chat.id) { mutableStateMapOf<Long, MessageDto>() }
    val clipboard = LocalClipboardManager.current

    // Recomputed only when the message map, the chat or the outbox changes; only outbox entries
    // whose chatId matches are merged in, and the result is a reversed view of buildRows' output.
    val rows = remember(messagesAll, chat.id, outbox) {
        buildRows(messagesAll[chat.id]?.items.orEmpty(), outbox.filter { it.chatId == chat.id }).asReversed()
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var highlighted by remember { mutableStateOf<Long?>(null) }
    // The jumpTo coroutine reads rows through this, so after each older page loads it sees the new
    // list instead of the rows captured when it started.
    val currentRows by rememberUpdatedState(rows)
    fun jumpTo(messageId: Long) = scope.launch {
        // Searched afresh on every call, because each loaded page can shift or add the target's
        // index.
        fun index() = currentRows.indexOfFirst { it is MessageItem && it.message.id == messageId }
        // Page older messages (at most 30 attempts) until the target is loaded or history runs out.
        repeat(30) {
            // The loop always runs 30 times but does nothing once the row is found or the store
            // reports no older history; the 100 ms pause gives recomposition time to update
            // currentRows. A target 5 pages back costs 5 loads and about 0.5 s of pauses.
            if (index() < 0 && store.messages.value[chat.id]?.hasOlder == true) {
                runCatching { store.loadOlder(chat.id) }
                delay(100)
            }
        }
        // A message still not loaded after the attempts ends the jump silently, with no scroll and
        // no highlight.
        val at = index().takeIf { it >= 0 } ?: return@launch
        listState.animateScrollToItem(at, scrollOffset = -120)
        // Setting the id makes the matching row draw as highlighted; it is cleared 1.5 s later.
        highlighted = messageId
        delay(1500)
        highlighted = null
    }
    // Lazy cursor pagination: when the top item becomes visible, fetch older batch.
    LaunchedEffect(listState, chat.id) {
        // The pair changes on every scroll step, not just when the first index changes; only the
        // index is used.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (idx, _) ->
                if (idx <= 3 && !loadingMore.value) {
                    val chatMsgs = store.messages.value[chat.id]
                    if (chatMsgs != null && chatMsgs.hasOlder) {
                        loadingMore.value = true
                        // A failed load is ignored and the flag is reset either way, so the next
                        // scroll near the top tries again.
                        runCatching { store.loadOlder(chat.id) }
                        loadingMore.value = false
                    }
                }
            }
    }

    // Scroll to bottom on new message.
    // Keyed on the newest message, so an older page loaded at the top leaves the list where it is.
    val newestId = messagesAll[chat.id]?.items?.lastOrNull()?.id
    LaunchedEffect(newestId) {
        val last = currentRows.lastIndex // the rows of this message, which the list may not have laid out yet
        if (last >= 0) listState.scrollToItem(last) // at once, so no row on the way asks for an older page
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ChatAvatar(chat, store, size = 32.dp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(chat.displayTitle(store.me))
                            val typingLabels = typingIds
                                .filter { it != store.me.id }
                                .mapNotNull { id ->
                                    if (chat.type == ChatType.GROUP) {
                                        // Group typers are named by display name, or "#id" when
                                        // the id is not among the chat's members.
                                        contactsMap[id]?.displayName ?: "#$id"
                                    } else {
                                        null
                                    }
                                }
                            // Typing by others comes first; otherwise groups show their size, e.g.
                            // "группа · 5 участников", and other chats get null and no second
                            // line.
                            val subtitle = when {
                                typingIds.any { it != store.me.id } -> {
                                    if (chat.type == ChatType.GROUP) {
                                        if (typingLabels.isEmpty()) "кто-то печатает…"
                                        else typingLabels.joinToString(", ") + " печатают…"
                                    } else "печатает…"
                                }
                                chat.type == ChatType.GROUP -> "группа · ${chat.members.size} участников"
                                else -> null
                            }
                            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.Close, contentDescription = "Закрыть")
                    }
                },
                actions = {
                    if (selected.isNotEmpty()) {
                        // Taken at composition, so Forward and Copy act on the selection as it
                        // stood when the bar was last drawn.
                        val selectedMessages = selected.values.toList()
                        TextButton(onClick = { forwarding = selectedMessages }) { Text("Переслать") }
                        // Copies the selected texts one per line, in the selection map's order.
                        TextButton(onClick = {
                            clipboard.setText(AnnotatedString(selectedMessages.joinToString("\n") { it.text }))
                        }) { Text("Копировать") }
                    }
                    IconButton(onClick = { detail = true }, enabled = chat.type != ChatType.SAVED) {
                        // Disabled for saved chats, which have no profile or group details to
                        // show.
                        Icon(if (chat.type == ChatType.GROUP) Icons.Default.Groups else Icons.Default.AccountCircle,
                             contentDescription = if (chat.type == ChatType.GROUP) "Группа" else "Профиль")
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Default.Info, contentDescription = "Настройки")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // In-chat search results replace the message list while a query is active.
            var pending by remember { mutableStateOf<List<MessageHit>>(emptyList()) }
            // Restarting on each query change cancels the pending delay, so only a query left
            // unchanged for 250 ms is searched.
            LaunchedEffect(inChatQuery, chat.id) {
                if (inChatQuery.isBlank()) { pending = emptyList(); return@LaunchedEffect }
                kotlinx.coroutines.delay(250)
                // Searches only messages already in the store for this chat, at most 40 hits.
                pending = searchMessages(listOf(chat), store.messages.value, inChatQuery, limit = 40)
            }
            // A query with no hits falls back to the normal message list rather than an empty
            // results pane.
            if (pending.isNotEmpty()) {
                LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp)) {
                    items(pending, key = { it.message.id }) { hit ->
                        Card(onClick = { jumpTo(hit.message.id) },
                            Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            Column(Modifier.padding(8.dp)) {
                                Text("#${hit.message.id}", style = MaterialTheme.typography.labelSmall)
                                Text(hit.message.text)
                            }
                        }
                    }
                }
            } else {
                // Shares listState with the pagination and scroll effects above, so they act on
                // this list.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
                    // 12dp gap between items.
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    reverseLayout = false,
                ) {
                    // Row keys keep each item's identity when older pages are inserted.
                    items(rows, key = { it.key }) { row ->
                        when (row) {
                            is DayRow -> {
                                Text(dayLabel(row.day),
                                     modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                     textAlign = TextAlign.Center,
                                     style = MaterialTheme.typography.labelSmall)
                            }
                            is MessageItem -> {
                                val m = row.message
                                MessageItemView(
                                    item = row,
                                    chat = chat,
                                    store = store,
                                    maxBubble = 560.dp,
                                    downloads = downloads,
                                    onDownload = { _, _ -> },
                                    onEdit = { editing = m },
                                    onDelete = { scope.launch { runCatching { store.delete(m) } } },
                                    onSave = { scope.launch { runCatching { store.saveToFavorites(m) } } },
                                    onReply = { replyTo = m },
                                    onForward = { forwarding = listOf(m) },
                                    onSelect = {
                                        if (m.id in selected.keys) selected.remove(m.id)
                                        else selected[m.id] = m
                                    },
                                    selection = if (selected.isEmpty()) null else m.id in selected.keys,
                                    highlighted = highlighted == m.id,
                                    onQuoteClick = { id -> jumpTo(id) },
                                )
                            }
                            is PendingItem -> PendingBubble(row.pending, store, 560.dp)
                        }
                    }
                }
            }
            // Edit and reply state are handed down; the composer clears them through the two
            // callbacks.
            Composer(
                store = store,
                chatId = chat.id,
                editing = editing,
                replyTo = replyTo,
                onDoneEditing = { editing = null },
                onDoneReplying = { replyTo = null },
            )
        }
    }
}

/** Draft, edit and send state of a composer whose view this project does not have. */
@Composable
private fun DraftComposer(
    store: ChatStore,
    chatId: Long,
    editing: MessageDto?,
    replyTo: MessageDto?,
    onDoneEditing: () -> Unit,
    onDoneReplying: () -> Unit,
) {
    // Starts from the chat's saved draft, or empty when none exists, and resets on chat switch.
    var text by remember(chatId) { mutableStateOf(store.drafts.value[chatId].orEmpty()) }
    val files = remember(chatId) { mutableStateListOf<File>() }
    val scope = rememberCoroutineScope()

    // Entering edit mode loads the message body into the field.
    LaunchedEffect(editing) { editing?.let { text = it.text } }

    fun submit() {
        val body = text.trim()
        // Editing skips the empty check below, so an edit is sent even with an empty body;
        // afterwards the field returns to the chat's saved draft.
        if (editing != null) {
            // Edit mode: send the new body and leave edit mode.
            scope.launch { runCatching { store.edit(editing, body) } }
            onDoneEditing()
            text = store.drafts.value[chatId] ?: ""
            return
        }
        // Blank text with no files sends nothing.
        if (body.isEmpty() && files.isEmpty()) { return }
        // Files are wrapped before files.clear() runs, so the send keeps its attachments.
        store.send(chatId, body, files.map(::FileUploadSource), replyTo)
        onDoneReplying()
        text = ""
        // Clears the saved draft as well as the field, so the sent text does not come back on the
        // next open.
        store.setDraft(chatId, "")
        files.clear()
    }

    // Draft wiring: whenever text changes outside edit mode, push it to the store.
    LaunchedEffect(text) { if (editing == null) store.setDraft(chatId, text) }
}

/** Modal for forwarding `messages` to another of the user's chats. */
@Composable
private fun ForwardDialog(
    store: ChatStore,
    messages: List<MessageDto>,
    onPick: (ChatDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // Collected here so the list updates if the store's chats change while the dialog is open.
    val chats by store.chats.collectAsState()
    var query by remember { mutableStateOf("") }
    // The only button is Cancel; picking a chat goes through onPick, and dismissing does not call
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Переслать ${messages.size} сообщ.") },
        text = {
            Column {
                OutlinedTextField(value = query,
                                  onValueChange = { query = it },
                                  label = { Text("Кому?") },
                                  singleLine = true,
                                  modifier = Modifier.fillMaxWidth())
                // The list is capped at 220dp tall and scrolls beyond that.
                LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
                    // Matching is case-insensitive on the trimmed query; a blank query lists every
                    // chat.
                    val q = query.trim().lowercase()
                    // Each entry is matched and shown by the title displayTitle gives relative to
                    // the current user.
                    items(chats.filter { q.isEmpty() || it.displayTitle(store.me).lowercase().contains(q) },
                          key = { it.id }) { chat ->
                        TextButton(onClick = { onPick(chat) },
                                   modifier = Modifier.fillMaxWidth()) {
                            Text(chat.displayTitle(store.me), modifier = Modifier.fillMaxWidth(),
                                 textAlign = TextAlign.Start)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

// Index of the image the gallery opens at.
internal data class GalleryState(val initialIndex: Int)
