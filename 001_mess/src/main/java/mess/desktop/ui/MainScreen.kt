/*
 * Draws the signed-in window: a left column with the menu, search field, connection and update
 * notices and the chat list, and a right pane with the chosen chat or a placeholder, with any
 * dialog drawn over both. The screen state lives in remembered vars inside MainScreen: the
 * selected chat id, search query, archive view flag, menu and dialog flags, and the message to
 * jump to. Every chat switch goes through open, which also closes any dialog and clears the jump.
 * The store's flows are collected as Compose state, so any store update recomposes the list and
 * pane. Context-menu actions launch store calls in the composition's coroutine scope.
 */
package mess.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.ConnectionState
import mess.client.UpdateState
import mess.client.Updater
import mess.client.chatOrder
import mess.desktop.AppState
import mess.desktop.Screen
import mess.desktop.applyUpdateAndRestart
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.ui.ChatRowData
import mess.ui.LocalTg
import mess.ui.SearchField
import mess.ui.TgIcon
import mess.ui.TgIcons
import mess.ui.Ticks
import mess.ui.chatRowData
import mess.ui.searchChats
import mess.ui.searchMessages

/** The signed-in window: the chat list on the left, the chosen chat on the right, and the dialogs. */
@Composable
fun MainScreen(app: AppState, screen: Screen.Main) {
    val store = screen.store
    val tg = LocalTg.current
    val scope = rememberCoroutineScope()
    val chats by store.chats.collectAsState()
    val messages by store.messages.collectAsState()
    val typing by store.typing.collectAsState()
    val drafts by store.drafts.collectAsState()
    val connection by store.connection.collectAsState()
    // Holds only the id, so the chat is looked up again on each recomposition; if it leaves the
    // store, the placeholder comes back.
    var selected by remember { mutableStateOf<Long?>(null) }
    var query by remember { mutableStateOf("") }
    var archive by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<Dialog?>(null) }
    // The message a search hit opens its chat at; a plain open starts at the newest.
    var jump by remember { mutableStateOf<Long?>(null) }

    // Dialogs get this as their open-chat callback, so picking a chat there also closes the
    // dialog.
    fun open(chatId: Long) {
        dialog = null
        selected = chatId
        jump = null
    }

    // Pin / archive / mute from a row's context menu; a failed call leaves the list as it was.
    fun settings(chat: ChatDto): List<ContextMenuItem> {
        // Turns a suspend store call into a click handler. Any failure is swallowed by
        // runCatching. The trailing Unit makes the lambda's type () -> Unit.
        fun act(block: suspend ChatStore.() -> Unit) = { scope.launch { runCatching { store.block() } }; Unit }
        // The pin flag is the inverse of the current state: a chat with pinnedAt set gets false.
        // The mute list gives five items, from 1 to 168 (24 * 7) hours, plus an entry with 0.
        return listOf(
            ContextMenuItem(if (chat.pinnedAt != null) "Открепить" else "Закрепить", act { pin(chat.id, chat.pinnedAt == null) }),
            ContextMenuItem(if (chat.archived) "Вернуть из архива" else "В архив", act { archive(chat.id, !chat.archived) }),
        ) + listOf(1 to "Без звука на 1 час", 8 to "Без звука на 8 часов", 24 to "Без звука на сутки", 24 * 7 to "Без звука на неделю", 0 to "Включить звук")
            .map { (hours, label) -> ContextMenuItem(label, act { mute(chat.id, hours) }) }
    }

    // Each row carries its own context menu. Its highlight comes from comparing the chat id with
    // the selected id.
    @Composable
    fun row(chat: ChatDto, data: ChatRowData, onClick: () -> Unit) =
        ContextMenuArea(items = { settings(chat) }) { ChatRow(chat, data, store, chat.id == selected, onClick) }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(330.dp).fillMaxHeight().background(tg.panel)) {
            Row(Modifier.padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton(onClick = { menu = true }) { TgIcon(TgIcons.menu, tg.secondaryText, 24.dp, contentDescription = "Меню") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each item closes the menu before running its action, so the menu is
                        // already gone when a dialog opens.
                        listOf(
                            "Мой профиль" to { dialog = Dialog.Profile(ProfileTarget.Me) },
                            "Контакты" to { dialog = Dialog.Contacts },
                            "Новая группа" to { dialog = Dialog.NewGroup },
                            "Выйти" to { app.logout() },
                        ).forEach { (label, action) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() })
                        }
                    }
                }
                SearchField(query, { query = it }, Modifier.weight(1f))
            }
            // The when covers all three states. Only CONNECTING and OFFLINE show a notice.
            when (connection) {
                ConnectionState.ONLINE -> {}
                ConnectionState.CONNECTING -> Notice("Соединение…")
                ConnectionState.OFFLINE -> Notice("Нет связи с сервером, переподключение…")
            }
            // Without an updater, no update notice is drawn.
            screen.updater?.let { UpdateNotice(it) }
            LazyColumn(Modifier.weight(1f)) {
                val me = store.me
                // A non-blank query switches the list to search mode. Chat matches come first,
                // then message hits. Archived chats are not filtered out here, and rows show no
                // typing or draft.
                if (query.isNotBlank()) {
                    // The "c" and "m" key prefixes keep a chat id and a message id with the same
                    // number from colliding as keys in the one list.
                    items(searchChats(chats, me, query), key = { "c${it.id}" }) { chat ->
                        row(chat, chatRowData(chat, me, emptySet(), null)) { open(chat.id) }
                    }
                    val hits = searchMessages(chats, messages, query)
                    // The "Сообщения" heading appears only when at least one message matches.
                    if (hits.isNotEmpty()) item { Notice("Сообщения") }
                    // A hit is drawn as its chat's row with the found message as the last one.
                    items(hits, key = { "m${it.message.id}" }) { hit ->
                        val shown = hit.chat.copy(lastMessage = hit.message, unreadCount = 0)
                        // Order matters: open resets jump to null, so jump must be set after it.
                        row(hit.chat, chatRowData(shown, me, emptySet(), null)) { open(hit.chat.id); jump = hit.message.id }
                    }
                } else {
                    // The toggle stays visible inside the archive view even when no archived chats
                    // remain, so the user can always get back. With 3 archived chats it reads
                    // "Архив (3)".
                    val archived = chats.count { it.archived }
                    if (archived > 0 || archive) item {
                        Notice(if (archive) "← Все чаты" else "Архив ($archived)", Modifier.clickable { archive = !archive })
                    }
                    // Shows either the archived or the non-archived chats, never both, in
                    // chatOrder. The plain id key differs from the prefixed search keys, but the
                    // two branches never share the list.
                    items(chats.filter { it.archived == archive }.sortedWith(chatOrder), key = { it.id }) { chat ->
                        // The open chat shows its draft in the composer, not in the list.
                        val draft = drafts[chat.id]?.takeIf { chat.id != selected }
                        row(chat, chatRowData(chat, me, typing[chat.id].orEmpty(), draft)) { open(chat.id) }
                    }
                }
            }
        }
        VerticalDivider(color = tg.divider)
        val chat = chats.firstOrNull { it.id == selected }
        Box(Modifier.weight(1f).fillMaxHeight().background(tg.chatBackground), contentAlignment = Alignment.Center) {
            if (chat == null) {
                Text(
                    "Выберите чат",
                    Modifier.background(tg.servicePill, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
                    color = tg.servicePillText,
                )
            } else {
                // The info action opens the profile that fits the chat type, through
                // profileTargetOf. jumpTo passes the message a search hit chose, or null.
                ChatScreen(store, screen.api, chat, onInfo = { dialog = Dialog.Profile(profileTargetOf(chat, store)) }, jumpTo = jump)
            }
        }
    }

    // Only one dialog is shown at a time. Opening a profile from within a profile replaces the
    // dialog rather than stacking another.
    when (val d = dialog) {
        null -> {}
        Dialog.Contacts -> ContactsDialog(screen.api, store, onDismiss = { dialog = null }, onOpenChat = ::open)
        Dialog.NewGroup -> NewGroupDialog(screen.api, store, onDismiss = { dialog = null }, onCreated = ::open)
        is Dialog.Profile -> ProfileDialog(
            screen.api, store, d.target,
            onDismiss = { dialog = null },
            onOpenTarget = { dialog = Dialog.Profile(it) },
            onOpenChat = ::open,
            onLogout = app::logout,
        )
    }
}

/** A group shows its own profile, a direct chat its peer's, the saved chat the user's own. */
private fun profileTargetOf(chat: ChatDto, store: ChatStore): ProfileTarget = when (chat.type) {
    ChatType.GROUP -> ProfileTarget.Group(chat.id)
    // A direct chat with no member other than the current user falls back to the user's own
    // profile.
    ChatType.DIRECT -> chat.members.firstOrNull { it.id != store.me.id }?.let { ProfileTarget.User(it.id) } ?: ProfileTarget.Me
    ChatType.SAVED -> ProfileTarget.Me
}

@Composable
private fun ChatRow(chat: ChatDto, data: ChatRowData, store: ChatStore, selected: Boolean, onClick: () -> Unit) {
    val tg = LocalTg.current
    // On the selected row's accent background all text turns white.
    val main = if (selected) Color.White else tg.panelText
    val quiet = if (selected) Color.White.copy(alpha = 0.8f) else tg.secondaryText
    val accent = if (selected) Color.White else tg.accent
    Row(
        Modifier.fillMaxWidth().background(if (selected) tg.selectedChat else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            ChatAvatar(chat, store, 50.dp)
            if (data.online) {
                // The outer 13dp circle, in panel colour, forms a 2dp ring around the dot. After
                // the padding the inner circle is 13 - 2 * 2 = 9dp in the online colour.
                Box(Modifier.align(Alignment.BottomEnd).size(13.dp).clip(CircleShape).background(tg.panel).padding(2.dp).clip(CircleShape).background(tg.onlineDot))
            }
        }
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets the title take only the width it needs, so the
                    // mute icon sits right after it, while a long title still ellipsizes.
                    Text(
                        data.title, Modifier.weight(1f, fill = false), color = main,
                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (data.muted) TgIcon(TgIcons.muted, quiet, 15.dp, Modifier.padding(start = 4.dp))
                }
                // With null ticks no mark is drawn. READ shows the double check, and any other
                // value a single one.
                data.ticks?.let { TgIcon(if (it == Ticks.READ) TgIcons.doubleCheck else TgIcons.check, accent, 16.dp) }
                Text(data.time, Modifier.padding(start = 4.dp), color = quiet, style = TextStyle(fontSize = 12.sp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val line = buildAnnotatedString {
                    // Only one thing fills the second line, in this priority: typing, then draft,
                    // then sender and preview.
                    when {
                        data.typing != null -> withStyle(SpanStyle(color = accent)) { append(data.typing) }
                        data.draft != null -> {
                            // Normally drawn in red, the draft label turns white on the selected
                            // row to stay readable.
                            withStyle(SpanStyle(color = if (selected) Color.White else Color(0xFFE53935))) { append("Черновик: ") }
                            withStyle(SpanStyle(color = quiet)) { append(data.draft) }
                        }
                        else -> {
                            data.sender?.let { withStyle(SpanStyle(color = accent)) { append("$it: ") } }
                            withStyle(SpanStyle(color = quiet)) { append(data.preview) }
                        }
                    }
                }
                Text(line, Modifier.weight(1f), style = TextStyle(fontSize = 14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The unread badge takes the place of the pin icon, so a pinned chat with unread
                // messages shows only the count. Muted chats use the muted badge colour.
                if (data.unread > 0) {
                    Text(
                        data.unread.toString(),
                        Modifier.padding(start = 4.dp).background(if (data.muted) tg.mutedBadge else tg.unreadBadge, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                        color = Color.White, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                } else if (data.pinned) {
                    TgIcon(TgIcons.pin, quiet, 16.dp, Modifier.padding(start = 4.dp))
                }
            }
        }
    }
}

/** A one-line notice across the chat list. */
@Composable
private fun Notice(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        color = LocalTg.current.secondaryText, style = TextStyle(fontSize = 13.sp),
    )
}

/** Where the app update stands, with the step it offers: download, restart into it, or retry. */
@Composable
private fun UpdateNotice(updater: Updater) {
    val state by updater.state.collectAsState()
    @Composable
    fun offer(text: String, action: String, onClick: () -> Unit) =
        Row(Modifier.padding(start = 14.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), color = LocalTg.current.panelText, style = TextStyle(fontSize = 13.sp))
            TextButton(onClick = onClick) { Text(action) }
        }
    // Each state maps to at most one line. None draws nothing, and a failed update offers the same
    // download call as an available one.
    when (val s = state) {
        UpdateState.None -> {}
        is UpdateState.Available -> offer("Доступна версия ${s.release.versionName}", "Скачать") { updater.download() }
        is UpdateState.Downloading -> Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
            // toInt truncates, so a progress of 0.999 reads as 99%.
            Text("Загрузка обновления: ${(s.progress * 100).toInt()}%", style = TextStyle(fontSize = 13.sp))
            LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth())
        }
        is UpdateState.Ready -> offer("Версия ${s.release.versionName} загружена", "Перезапустить") { applyUpdateAndRestart(s.file) }
        is UpdateState.Failed -> offer("Обновление не загрузилось: ${s.reason}", "Повторить") { updater.download() }
    }
}
