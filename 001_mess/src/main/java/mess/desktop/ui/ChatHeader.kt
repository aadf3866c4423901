/*
 * Draws the clickable header bar of an open chat: avatar, one-line title and an optional status
 * line under it, with a tap calling onInfo. The status line and its color are picked from the
 * typing ids, the chat type and the other member's presence.
 */
package mess.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.ChatStore
import mess.client.displayTitle
import mess.client.lastSeenText
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.ui.LocalTg

@Composable
internal fun ChatHeader(chat: ChatDto, store: ChatStore, typingIds: Set<Long>, onInfo: () -> Unit) {
    val tg = LocalTg.current
    val title = chat.displayTitle(store.me)
    // The first member whose id differs from the current user; null when no other member is
    // listed, which leaves the status line empty.
    val other = chat.members.firstOrNull { it.id != store.me.id }
    Row(
        modifier = Modifier.fillMaxWidth().background(tg.panel).clickable(onClick = onInfo)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(chat, store, size = 40.dp)
        Column(Modifier.padding(start = 12.dp)) {
            Text(
                title, color = tg.panelText,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Cases are tried in order, so typing always wins; the Boolean makes the status line
            // use the accent color instead of the secondary one.
            val (sub, subOnline) = when {
                typingIds.isNotEmpty() -> {
                    val text = if (chat.type == ChatType.GROUP) {
                        // Only typing ids found among the chat members are named, joined with ", "
                        // in member-list order.
                        chat.members.filter { it.id in typingIds }
                            .joinToString(transform = ::headerMemberName) +
                            " печатает…"
                    } else {
                        "печатает…"
                    }
                    text to true
                }
                chat.type == ChatType.SAVED -> "" to false
                // Because infix to binds looser than +, the whole string is paired with false.
                // Example: 5 members with 2 others online gives "5 участн., 2 в сети"; the current
                // user counts in the total but never as online.
                chat.type == ChatType.GROUP -> {
                    "${chat.members.size} участн." +
                        (if (chat.members.count { it.online && it.id != store.me.id } > 0) {
                            ", " + chat.members.count { it.online && it.id != store.me.id } + " в сети"
                        } else "") to false
                }
                other != null -> lastSeenText(other.online, other.lastSeenAt) to other.online
                else -> "" to false
            }
            // With an empty status line no second Text is added, so the title sits alone, centered
            // vertically.
            if (sub.isNotEmpty()) {
                Text(sub, style = TextStyle(fontSize = 13.sp),
                    color = if (subOnline) tg.accent else tg.secondaryText)
            }
        }
    }
}
