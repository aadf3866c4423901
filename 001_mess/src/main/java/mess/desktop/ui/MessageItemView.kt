/*
 * Renders one chat message on the desktop: system messages become a plain service row, while
 * others get a right-click menu whose entries depend on authorship, deletion, chat type and
 * selection, with the body drawn by MessageItemContent.
 */
package mess.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import mess.client.ChatStore
import mess.client.systemText
import mess.desktop.copyToClipboard
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.FileDto
import mess.shared.MessageKind
import mess.ui.ServiceRow

@Composable
internal fun MessageItemView(
    item: MessageItem,
    chat: ChatDto,
    store: ChatStore,
    maxBubble: Dp,
    downloads: Map<String, DownloadState>,
    onDownload: (FileDto, Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onSelect: () -> Unit,
    selection: Boolean?,
    highlighted: Boolean,
    onQuoteClick: (Long) -> Unit,
) {
    val m = item.message
    // System messages return early, so they get no context menu or bubble; their text is formatted
    // using the chat and the current user's id.
    if (m.kind == MessageKind.SYSTEM) {
        mess.ui.ServiceRow(systemText(m.text, chat, store.me.id))
        return
    }
    val mine = m.senderId == store.me.id

    // Пункты контекстного меню
    val menuItems = buildList {
        // «Ответить» — доступно и своим, и чужим сообщениям.
        if (!m.deleted) add(ContextMenuItem("Ответить", onReply))
        if (m.text.isNotBlank()) {
            // Keyed on m, so the copy action keeps the same lambda until the message changes.
            val copyText = remember(m) { { copyToClipboard(m.text) } }
            add(ContextMenuItem("Копировать текст", copyText))
        }
        if (!m.deleted) add(ContextMenuItem("Переслать", onForward))
        // Выбор применим к любому (не удалённому) сообщению.
        if (!m.deleted) add(ContextMenuItem(if (selection == true) "Снять выделение" else "Выбрать", onSelect))
        // «В избранное» — для любого сообщения вне чата «Избранное».
        if (!m.deleted && chat.type != ChatType.SAVED) add(ContextMenuItem("В избранное", onSave))
        // Only the author of a non-deleted message may edit or delete it; a deleted message offers
        // at most copy text.
        if (mine && !m.deleted) add(ContextMenuItem("Изменить", onEdit))
        if (mine && !m.deleted) add(ContextMenuItem("Удалить", onDelete))
    }
    // Null when the sender is not among the chat's members.
    val sender = chat.members.find { it.id == m.senderId }

    ContextMenuArea(items = remember(menuItems) { { menuItems } }, enabled = true) {
        MessageItemContent(m, chat, store, item, mine, maxBubble, selection, highlighted, onSelect, onReply, sender, downloads, onDownload, onQuoteClick)
    }
}
