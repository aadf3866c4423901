/*
 * Renders one chat as a reversed message timeline, with a header or selection bar above it and a
 * composer below it. ChatScreen collects the store's message, pending and typing flows and passes
 * the chat's loaded messages and pending sends through buildRows. The resulting rows feed a
 * LazyColumn whose index 0 is the newest row, drawn at the bottom. Scroll position drives loading
 * of older pages, the date badge and the jump-to-newest button. Edit, reply, selection, forwarding
 * and highlight state reset when chat.id changes.
 */
package mess.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.PendingMessage
import mess.client.dayLabel
import mess.client.dayOf
import mess.desktop.copyToClipboard
import mess.shared.ChatDto
import mess.shared.MessageDto
import mess.ui.LocalTg
import mess.ui.ServicePill
import mess.ui.runPosition

private val MessageText = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)

/**
 * jumpTo, when non-null, is a message id to scroll to and highlight once the chat's messages are
 * loaded.
 */
@Composable
fun ChatScreen(store: ChatStore, api: MessApi, chat: ChatDto, onInfo: () -> Unit, jumpTo: Long? = null) {
    val tg = LocalTg.current
    val state by store.messages.collectAsState()
    val pending by store.pending.collectAsState()
    val typing by store.typing.collectAsState()
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val scope = rememberCoroutineScope()
    val listState = key(chat.id) { rememberLazyListState() } // each chat opens at its newest row
    // Not keyed on chat.id, so download entries survive switching chats while this screen stays
    // composed.
    val downloads = remember { mutableStateMapOf<String, DownloadState>() }
    val editing = remember(chat.id) { mutableStateOf<MessageDto?>(null) }
    val replyTo = remember(chat.id) { mutableStateOf<MessageDto?>(null) }
    val selected = remember(chat.id) { mutableStateListOf<Long>() } // selected message ids
    val forwarding = remember(chat.id) { mutableStateOf<List<MessageDto>?>(null) } // msgs being forwarded
    val highlightId = remember(chat.id) { mutableStateOf<Long?>(null) } // highlighted message id
    // cs is null until the store holds state for this chat, and the code below treats that as an
    // empty timeline with no older pages.
    val cs = state[chat.id]
    val chatPending = pending.filter { it.chatId == chat.id }
    // Timeline rows computed only when the data changes, not on every recomposition.
    val rows = remember(cs, chatPending) { buildRows(cs?.items ?: emptyList(), chatPending) }

    // Failures from open are swallowed, and the screen keeps whatever state the store already has.
    LaunchedEffect(chat.id) { runCatching { store.open(chat.id) } }
    // Re-runs when the newest message's seq or window focus changes, so a message that arrived
    // while unfocused is marked read once focus returns.
    LaunchedEffect(chat.id, cs?.items?.lastOrNull()?.seq, windowFocused) {
        if (windowFocused) store.markRead(chat.id) // mark read only while the window has focus
    }

    // Auto-load older as the user nears the top (load-on-scroll).
    val nearTop by remember(rows) { derivedStateOf { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= rows.size - 5 } }
    // In the reversed list the last visible item is the topmost one. With 100 rows, nearTop turns
    // true once index 95 or higher is on screen. Loading then continues page by page while
    // hasOlder stays true, because nearTop is recomputed against the larger row list.
    LaunchedEffect(nearTop, cs?.hasOlder) {
        if (nearTop && cs?.hasOlder == true) runCatching { store.loadOlder(chat.id) }
    }
    // When an outgoing message is added, scroll to the newest (index 0 in a reversed list).
    LaunchedEffect(chatPending.size) {
        // Keyed on the count, so this also fires when one pending send completes while others
        // remain.
        if (chatPending.isNotEmpty()) listState.scrollToItem(0)
    }
    // A new newest row is brought into view while the newest is shown; a reader further up stays.
    LaunchedEffect(rows.firstOrNull()) {
        // Keeps index 0 pinned when a row is prepended at the newest end; a reader at index 2 or
        // beyond keeps their position.
        if (listState.firstVisibleItemIndex <= 1) listState.requestScrollToItem(0)
    }

    // Floating date badge shown while scrolling.
    val showDateBadge = remember { mutableStateOf(false) }
    // A scroll that restarts within the 1200 ms cancels this effect before the badge is hidden.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) showDateBadge.value = true
        else {
            delay(1200); showDateBadge.value = false
        }
    }
    val topVisibleDay by remember(rows) {
        // When the topmost item is the load-older slot at index rows.size, getOrNull yields null
        // and the badge is hidden.
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.let { rows.getOrNull(it.index)?.day } }
    }
    val awayFromBottom by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex > 2 } }
    // jumpTo reads rows through this State, so after older pages load it sees the current list
    // rather than the one captured at launch.
    val currentRows = rememberUpdatedState(rows)
    // A search hit opens the chat at its message once the chat's messages are loaded.
    LaunchedEffect(jumpTo, cs != null) {
        // Keyed on cs != null rather than cs, so the jump starts once when messages first arrive,
        // not on every update.
        if (cs != null) jumpTo?.let { jumpTo(scope, listState, store, chat, currentRows, highlightId, it) }
    }
    // Selected ids with no loaded message still count in the bar but are not forwarded, copied or
    // deleted.
    val selectedMsgs = (cs?.items ?: emptyList()).filter { it.id in selected }

    Column(Modifier.fillMaxSize()) {
        // Header swaps to a selection bar while messages are selected.
        if (selected.isNotEmpty()) {
            // For an empty selectedMsgs, all returns true.
            val allMine = selectedMsgs.all { it.senderId == store.me.id }
            // Forwarding keeps the selection until a target is picked. Copy joins the texts with
            // blank lines, and delete captures the list before clearing the selection.
            SelectionBar(
                count = selected.size,
                canDelete = allMine,
                onForward = {
                    forwarding.value = selectedMsgs
                },
                onCopy = {
                    copyToClipboard(selectedMsgs.joinToString("\n\n") { it.text })
                    selected.clear()
                },
                onDelete = {
                    val msgs = selectedMsgs
                    selected.clear()
                    scope.launch { DeleteDoomedMessages(msgs, store)() }
                },
                onCancel = { selected.clear() },
            )
        } else {
            ChatHeader(chat = chat, store = store, typingIds = typing[chat.id] ?: emptySet(), onInfo = onInfo)
        }
        HorizontalDivider(color = tg.divider)
        // The message list takes the remaining height.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(tg.chatBackground)) {
            // Bubble cap tied to the message-list width: ~42% on a wide window, 88% on a narrow one.
            val maxBubbleDp = (maxWidth * if (maxWidth > 1600.dp) 0.42f else 0.88f).coerceAtLeast(120.dp)

            // maxBubbleDp worked through: a width of 2000 dp gives 840, 1000 dp gives 880, and 100
            // dp gives 88, which is raised to 120.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                reverseLayout = true,
            ) {
                items(rows, key = { it.key }) { row ->
                    chatRowItem(row, chat, store, maxBubbleDp, downloads, scope, api,
                        editing, replyTo, forwarding, selected, currentRows, listState,
                        highlightId)
                }
                // This slot follows every row, so the reversed layout draws it at the very top.
                item {
                    if (cs?.hasOlder == true) {
                        TextButton(onClick = { scope.launch { runCatching { store.loadOlder(chat.id) } } }) { Text("Загрузить более ранние", color = tg.accent) }
                    }
                }
            }

            // Floating "jump to newest" button when scrolled away from the bottom.
            if (awayFromBottom) {
                // Shown once the first visible index exceeds 2.
                FloatingActionButton(
                    onClick = { scope.launch { listState.animateScrollToItem(0) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp).size(40.dp),
                    containerColor = tg.accent, contentColor = Color.White, shape = CircleShape,
                ) { Icon(Icons.Default.KeyboardArrowDown, "К последним") }
            }

            // Date badge shown while scrolling.
            val badgeDay = topVisibleDay
            if (showDateBadge.value && badgeDay != null) {
                Box(Modifier.align(Alignment.TopCenter).padding(top = 8.dp)) { ServicePill(dayLabel(badgeDay)) }
            }
        }

        // Composer (edit / reply mode).
        Composer(
            chatId = chat.id, store = store,
            editing = editing.value, replyTo = replyTo.value,
            onDoneEditing = { editing.value = null }, onDoneReplying = { replyTo.value = null },
        )
    }

    // Forward-to-chat picker for the messages being forwarded.
    forwarding.value?.let { toForward ->
        ForwardDialog(
            store = store,
            onDismiss = { forwarding.value = null },
            onPick = { targetChatId ->
                forwarding.value = null
                selected.clear()
                scope.launch { runCatching { store.forward(toForward, targetChatId) } }
            },
        )
    }
}

/** The timeline rows of [msgs] and [chatPending], newest first, with a day row above each day. */
internal fun buildRows(msgs: List<MessageDto>, chatPending: List<PendingMessage>): List<Row> =
    buildList {
        // Messages are taken in list order, oldest first, and a DayRow precedes each new day's
        // first message. Example: A and B on day 1 and C on day 2 give D1, A, B, D2, C, reversed
        // to C, D2, B, A, D1. The reversed layout then draws each day row above its messages.
        var lastDay: LocalDate? = null
        msgs.forEachIndexed { i, m ->
            val day = dayOf(m.createdAt)
            if (day != lastDay) {
                add(DayRow(day)); lastDay = day
            }
            // runPosition gets the whole list and the index, so a message's place in its run
            // depends on its neighbours.
            add(MessageItem(m, runPosition(msgs, i)))
        }
        // Pending sends are added last, so after reversal they sit at index 0 and up, below every
        // loaded message and with no day row. asReversed returns a reversed view of the list
        // rather than a copy.
        chatPending.forEach { add(PendingItem(it)) }
    }.asReversed()
