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
import mess.desktop.FileUploadSource
import mess.shared.ChatDto
import mess.shared.MessageDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    store: ChatStore,
    chat: ChatDto,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val messagesAll by store.messages.collectAsState()
    val outbox by store.outbox.collectAsState()
    val contactsMap by store.contacts.collectAsState()
    val loadingMore = remember { mutableStateOf(false) }
    val typing = remember(chat.id) { store.typingFlow(chat.id) }
    val typingIds by typing.collectAsState(initial = emptySet())

    var editing by remember(chat.id) { mutableStateOf<MessageDto?>(null) }
    var replyTo by remember(chat.id) { mutableStateOf<MessageDto?>(null) }
    var inChatQuery by remember(chat.id) { mutableStateOf("") }
    var gallery by remember(chat.id) { mutableStateOf<GalleryState?>(null) }
    var detail by remember(chat.id) { mutableStateOf(false) }
    // Bumped to force a refetch of members after the group-details dialog adds one.
    var memberVersion by remember(chat.id) { mutableStateOf(0) }
    var forwarding by remember(chat.id) { mutableStateOf<List<MessageDto>>(emptyList()) }
    // Multi-selection: ids -> message. Non-empty puts the header in select mode.
    val selected = remember(chat.id) { mutableStateMapOf<Long, MessageDto>() }
    val clipboard = LocalClipboardManager.current

    val rows = remember(messagesAll, chat.id, contactsMap, inChatQuery) {
        buildRows(messagesAll[chat.id]?.messages.orEmpty(), contactsMap, inChatQuery)
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var highlighted by remember { mutableStateOf<Long?>(null) }
    val currentRows by rememberUpdatedState(rows)
    fun jumpTo(messageId: Long) = scope.launch {
        fun index() = currentRows.indexOfFirst { it is MessageItem && it.message.id == messageId }
        // Page older messages (at most 30 attempts) until the target is loaded or history runs out.
        repeat(30) {
            if (index() < 0 && store.messages.value[chat.id]?.hasOlder == true) {
                runCatching { store.loadOlder(chat.id) }
                delay(100)
            }
        }
        val at = index().takeIf { it >= 0 } ?: return@launch
        listState.animateScrollToItem(at + 1, scrollOffset = -120)
        highlighted = messageId
        delay(1500)
        highlighted = null
    }
    // Lazy cursor pagination: when the top item becomes visible, fetch older batch.
    LaunchedEffect(listState, chat.id) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (idx, _) ->
                if (idx <= 3 && !loadingMore.value) {
                    val chatMsgs = store.messages.value[chat.id]
                    if (chatMsgs != null && chatMsgs.hasOlder) {
                        loadingMore.value = true
                        runCatching { store.loadOlder(chat.id) }
                        loadingMore.value = false
                    }
                }
            }
    }

    // Scroll to bottom on new message.
    val msgsBySize = messagesAll[chat.id]?.messages?.size ?: 0
    LaunchedEffect(msgsBySize) {
        val last = listState.layoutInfo.totalItemsCount - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(chat.title, url = chat.avatarUrl, ver = chat.avatarVersion,
                               size = 32.dp, isGroup = chat.isGroup)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(chat.title)
                            val typingLabels = typingIds
                                .filter { it != store.myself?.id }
                                .mapNotNull { id ->
                                    if (chat.isGroup) {
                                        contactsMap[id]?.displayName ?: "#$id"
                                    } else {
                                        null
                                    }
                                }
                            val subtitle = when {
                                typingIds.any { it != store.myself?.id } -> {
                                    if (chat.isGroup) {
                                        if (typingLabels.isEmpty()) "кто-то печатает…"
                                        else typingLabels.joinToString(", ") + " печатают…"
                                    } else "печатает…"
                                }
                                chat.isGroup -> "группа · ${chat.members.size} участников"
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
                        val selectedMessages = selected.values.toList()
                        TextButton(onClick = { forwarding = selectedMessages }) { Text("Переслать") }
                        TextButton(onClick = {
                            clipboard.setText(AnnotatedString(selectedMessages.joinToString("\n") { it.text }))
                        }) { Text("Копировать") }
                    }
                    IconButton(onClick = { detail = true }, enabled = !chat.isSaved) {
                        Icon(if (chat.isGroup) Icons.Default.Groups else Icons.Default.AccountCircle,
                             contentDescription = if (chat.isGroup) "Группа" else "Профиль")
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
            var pending by remember { mutableStateOf<List<mess.shared.SearchHit>>(emptyList()) }
            LaunchedEffect(inChatQuery, chat.id) {
                if (inChatQuery.isBlank()) { pending = emptyList(); return@LaunchedEffect }
                kotlinx.coroutines.delay(250)
                pending = store.searchMessages(inChatQuery, limit = 40, chatId = chat.id)
            }
            if (pending.isNotEmpty()) {
                LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp)) {
                    items(pending, key = { it.messageId }) { hit ->
                        Card(onClick = { jumpTo(hit.messageId) },
                            Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            Column(Modifier.padding(8.dp)) {
                                Text("#${hit.messageId}", style = MaterialTheme.typography.labelSmall)
                                Text(hit.snippet)
                            }
                        }
                    }
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
                    // 12dp gap between items.
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    reverseLayout = false,
                ) {
                    // Fingerprint prompt for unpinned peers in direct chats.
                    val peerId = chat.peerClerkId
                    val showPinPrompt = peerId != null && !PeerKeyStore.isPinned(peerId) && !chat.isGroup
                    if (showPinPrompt) {
                        item(key = "pin-prompt") {
                            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer
                            )) {
                                Column(Modifier.padding(12.dp)) {
                                    Text("Отпечаток пира не проверен", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onErrorContainer)
                                    Text("Сверьте отпечаток с пиром (телеграа лично / по другому каналу) — после сверки нажмите «Запомнить пира».", style = MaterialTheme.typography.bodySmall)
                                    Button(onClick = {
                                        // TOFU: pin the peer once the user confirms the fingerprint.
                                        val keyB64 = peerId
                                        if (keyB64 != null) PeerKeyStore.pin(keyB64, keyB64.take(64))
                                    }) { Text("Запомнить пира") }
                                }
                            }
                        }
                    }
                    items(rows, key = { it.key }) { row ->
                        when (row) {
                            is DateDividerItem -> {
                                Text(row.label,
                                     modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                     textAlign = TextAlign.Center,
                                     style = MaterialTheme.typography.labelSmall)
                            }
                            is MessageItem -> {
                                val m = row.message
                                val isGroupChat = chat.title.startsWith("→") || chat.members.size > 2
                                val isMine = m.senderClerkId == store.myself?.id
                                val senderName = if (isGroupChat && !isMine) {
                                    contactsMap[m.senderClerkId]?.displayName ?: "?"
                                } else null
                                MessageBubble(
                                    message = m,
                                    baseUrl = store.baseUrl,
                                    authCache = store.authCache,
                                    status = null,
                                    senderName = senderName,
                                    highlightQuery = inChatQuery.ifBlank { null },
                                    myClerkId = store.myself?.id,
                                    selected = m.id in selected.keys,
                                    onEdit = { msg ->
                                        editing = msg
                                    },
                                    onDelete = { msg ->
                                        scope.launch { runCatching { store.deleteForEveryone(msg) } }
                                    },
                                    onReply = { msg ->
                                        replyTo = msg
                                    },
                                    onSelect = { msg ->
                                        if (msg.id in selected.keys) selected.remove(msg.id)
                                        else selected[msg.id] = msg
                                    },
                                    onOpenThread = { msg ->
                                        store.openThread(msg)
                                    },
                                    onJumpToId = { id -> jumpTo(id) },
                                    onPinToggle = { msg ->
                                        scope.launch {
                                            runCatching {
                                                if (chat.id in store.pinned.value) store.unpin(msg) else store.pin(msg)
                                            }
                                        }
                                    },
                                    pinnedIds = chat.id in store.pinned.value,
                                    forwardedFromName = m.forwardedFromChatId?.let { fromId ->
                                        contactsMap.entries.firstOrNull { it.value.chatNum == fromId }
                                            ?.value?.displayName
                                            ?: m.forwardedFromName
                                    } ?: m.forwardedFromName,
                                    onGalleryClick = { idx -> gallery = GalleryState(idx) },
                                    avatarUrl = if (isGroupChat && !isMine) chat.avatarUrl else null,
                                    avatarVer = if (isGroupChat && !isMine) chat.avatarVersion.toLong() else 0,
                                    avatarName = if (isGroupChat && !isMine) (contactsMap[m.senderClerkId]?.displayName ?: chat.title) else null,
                                    avatarIsGroup = isGroupChat && !isMine,
                                    onReact = { msg, emoji ->
                                        scope.launch { runCatching { store.react(msg, emoji) } }
                                    },
                                    isFavorite = store.isFavorite(m.id),
                                    onToggleFavorite = { msg -> store.toggleFavorite(msg) },
                                    reactions = m.reactions,
                                    receipts = store.receiptsFor(m.id),
                                )
                            }
                            is UnsentItem -> {
                                // Outbox: shown in real time so the user sees an unsent
                                // message without waiting for the worker's retry cycle.
                                val chatOutbox = outbox[chat.id].orEmpty()
                                val item = chatOutbox.firstOrNull { it.localId == row.localId }
                                MessageBubble(
                                    message = MessageJson(
                                        id = -row.localId,
                                        chatId = chat.chatNum ?: -1,
                                        senderClerkId = store.myself?.id ?: "me",
                                        text = item?.text ?: "",
                                        createdAt = java.time.Instant.now().toString(),
                                        deviceId = store.deviceWrapKeyB64?.take(8) ?: "local",
                                    ),
                                    baseUrl = store.baseUrl,
                                    authCache = store.authCache,
                                    status = item?.lastError?.let { "ошибка: $it" } ?: "отправляется…",
                                    myClerkId = store.myself?.id,
                                    onSelect = { msg ->
                                        if (msg.id in selected.keys) selected.remove(msg.id)
                                        else selected[msg.id] = msg
                                    },
                                )
                            }
                        }
                    }
                }
            }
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

@Composable
private fun Composer(
    store: ChatStore,
    chatId: Long,
    editing: MessageDto?,
    replyTo: MessageDto?,
    onDoneEditing: () -> Unit,
    onDoneReplying: () -> Unit,
) {
    var text by remember(chatId) { mutableStateOf(store.drafts.value[chatId].orEmpty()) }
    val files = remember(chatId) { mutableStateListOf<File>() }
    val scope = rememberCoroutineScope()
    // On Android, the pick/record launcher passed down from the app root
    // so the paperclip in the composer can open the OS picker. Null on desktop.
    val pickFile = LocalPickFile.current

    // Entering edit mode loads the message body into the field.
    LaunchedEffect(editing) { editing?.let { text = it.text } }

    fun submit() {
        val body = text.trim()
        if (editing != null) {
            // Edit mode: send the new body and leave edit mode.
            scope.launch { runCatching { store.edit(editing, body) } }
            onDoneEditing()
            text = store.drafts.value[chatId] ?: ""
            return
        }
        if (body.isEmpty() && files.isEmpty()) { return }
        store.send(chatId, body, files.map(::FileUploadSource), replyTo)
        onDoneReplying()
        text = ""
        store.setDraft(chatId, "")
        files.clear()
    }

    // Draft wiring: whenever text changes, push it to the store.
    // Also pick up an AttachBus file once.
    LaunchedEffect(text) { store.setDraft(chatId, text) }
    val pendingAtt = AttachBus.pending.drop(chatId)
    LaunchedEffect(Unit) {
        if (pendingAtt != null && !files.contains(pendingAtt)) { files.add(pendingAtt) }
    }
    MessageComposer(
        text = text,
        onTextChange = {
            text = it
            store.notifyTyping(chatId)
        },
        editingMessage = editing,
        replyingTo = replyTo,
        onCancelReply = onDoneReplying,
        onCancelEdit = { onDoneEditing(); text = store.drafts.value[chatId].orEmpty() },
        onSubmit = { submit() },
        files = files,
        onRemoveFile = { files.remove(it) },
        onAttach = pickFile,
    )
}

/** Modal for forwarding `messages` to another of the user's chats. */
@Composable
private fun ForwardDialog(
    store: ChatStore,
    messages: List<MessageDto>,
    onPick: (ChatDto) -> Unit,
    onDismiss: () -> Unit,
) {
    val chats by store.chats.collectAsState()
    var query by remember { mutableStateOf("") }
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
                LazyColumn(modifier = Modifier.heightIn(max = 220.dp)) {
                    val q = query.trim().lowercase()
                    items(chats.filter { q.isEmpty() || it.title.lowercase().contains(q) },
                          key = { it.id }) { chat ->
                        TextButton(onClick = { onPick(chat) },
                                   modifier = Modifier.fillMaxWidth()) {
                            Text(chat.title, modifier = Modifier.fillMaxWidth(),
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
