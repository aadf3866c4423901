/*
 * Draws the forward dialog as a fixed-width panel holding a title, a search field and a scrolling
 * list of chats. The query lives in a MutableState the caller passes in, and the list reads it to
 * filter the chats with searchChats, using store.me. Each row wraps onPick and its chat in a
 * remembered PickAction for the row's click. headerMemberName is a separate mapper that returns a
 * member's displayName.
 */
package mess.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.ChatStore
import mess.client.displayTitle
import mess.shared.ChatDto
import mess.shared.MemberDto
import mess.ui.SearchField
import mess.ui.TgColors
import mess.ui.searchChats

// Panel and chat list of the forward-to-chat dialog, plus the member-name mapper of the chat header.
@Composable
internal fun forwardDialogContent(
    tg: TgColors,
    chats: State<List<ChatDto>>,
    store: ChatStore,
    onPick: (Long) -> Unit,
    queryState: MutableState<String>,
) {
    // The panel grows with its content up to 560dp; beyond that, the LazyColumn inside scrolls
    // instead of growing the panel.
    Surface(
        modifier = Modifier.width(380.dp).heightIn(max = 560.dp),
        shape = RoundedCornerShape(12.dp),
        color = tg.panel,
    ) {
        Column {
            Text(
                "Переслать…",
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp),
                color = tg.panelText,
                style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // Every edit is written straight into the caller's queryState; the list below reads
            // that state, so each keystroke re-runs the filter.
            SearchField(
                queryState.value,
                { queryState.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )
            LazyColumn {
                // The filter runs inside the list scope so a new query only refreshes the list.
                val shown = searchChats(chats.value, store.me, queryState.value)
                // Keying rows by chat id keeps each row's state with its chat when the filter
                // removes or reorders chats; ids must be unique within shown, since LazyColumn
                // rejects duplicate keys.
                items(shown, key = { it.id }) { chat ->
                    ForwardDialogItem(chat, onPick, store, tg)
                }
            }
        }
    }
}

/**
 * Returns displayName unchanged, with no trimming or fallback for a blank name.
 */
internal fun headerMemberName(member: MemberDto): CharSequence {
    return member.displayName
}

/** One chat of the forward picker: its avatar and title; a click picks it. */
@Composable
private fun ForwardDialogItem(chat: ChatDto, onPick: (Long) -> Unit, store: ChatStore, tg: TgColors) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = remember(onPick, chat) { PickAction(onPick, chat) })
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(chat, store, size = 36.dp)
        // A single line with an ellipsis keeps rows at the same height when a title is long.
        Text(
            chat.displayTitle(store.me), Modifier.padding(start = 12.dp), color = tg.panelText,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
