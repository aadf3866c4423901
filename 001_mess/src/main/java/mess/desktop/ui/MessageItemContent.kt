/*
 * Renders one chat message by filling MessageRow with values derived from the message, chat and
 * store, plus composable slots built by the private helpers for avatar, attachments and reply
 * quote. The click behaviour of the row depends on whether selection mode is active.
 */
package mess.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.ChatStore
import mess.client.senderName
import mess.client.timeOf
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.FileDto
import mess.shared.MemberDto
import mess.shared.MessageDto
import mess.shared.ReplyDto
import mess.ui.MessageRow
import mess.ui.ReplyQuote
import mess.ui.Ticks
import mess.ui.hasPreview

private val MessageText = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)

/**
 * Falls back to "?" as the name and 0 as the id when the sender or senderId is missing.
 */
@Composable
private fun senderAvatar(sender: MemberDto?, message: MessageDto, store: ChatStore) =
    UserAvatar(
        sender?.displayName ?: "?", message.senderId ?: 0L, sender?.avatarThumbId, store,
        size = 34.dp,
    )

/**
 * Emits one AttachmentCard per attachment, in list order; the download state is looked up by
 * attachment id and is null when that file has no entry.
 */
@Composable
private fun attachmentList(
    message: MessageDto,
    downloads: Map<String, DownloadState>,
    store: ChatStore,
    mine: Boolean,
    onDownload: (FileDto, Boolean) -> Unit,
) = message.attachments.forEach { a ->
    AttachmentCard(a, downloads[a.id], store, mine, onDownload)
}

@Composable
private fun replyQuote(
    reply: ReplyDto,
    mine: Boolean,
    onQuoteClick: (Long) -> Unit,
    store: ChatStore,
) {
    // A thumbnail is only loaded for attachments that have a preview; otherwise the quote gets a
    // null thumbnail.
    val previewFile = reply.attachment?.takeIf { it.hasPreview }
    // The click lambda is remembered with onQuoteClick and reply as keys, so it is rebuilt only
    // when either changes, and it reports the quoted message id.
    ReplyQuote(
        reply,
        mine,
        thumbnail = previewFile?.let { thumbnailBitmap(store, it.thumbnailId) },
        onClick = remember(onQuoteClick, reply) { { onQuoteClick(reply.id) } },
    )
}

/**
 * A null selection means selection mode is off; true or false is this message's selected state.
 */
@Composable
internal fun MessageItemContent(
    message: MessageDto,
    chat: ChatDto,
    store: ChatStore,
    item: MessageItem,
    mine: Boolean,
    maxBubble: Dp,
    selection: Boolean?,
    highlighted: Boolean,
    onSelect: () -> Unit,
    onReply: () -> Unit,
    sender: MemberDto?,
    downloads: Map<String, DownloadState>,
    onDownload: (FileDto, Boolean) -> Unit,
    onQuoteClick: (Long) -> Unit,
) = MessageRow(
    message = message,
    chat = chat,
    meId = store.me.id,
    run = item.run,
    time = timeOf(message.createdAt),
    ticks = if (mine && chat.type != ChatType.SAVED) {
        // Seq 40 with readByOthersSeq 42 gives READ, while seq 43 gives SENT; other people's
        // messages and the SAVED chat get no ticks.
        if (message.seq <= chat.readByOthersSeq) Ticks.READ else Ticks.SENT
    } else null,
    senderName = senderName(message, chat),
    textStyle = MessageText,
    maxBubbleWidth = maxBubble,
    senderAvatar = @Composable { senderAvatar(sender, message, store) },
    attachments = @Composable { attachmentList(message, downloads, store, mine, onDownload) },
    quote = message.reply?.let { reply ->
        @Composable { replyQuote(reply, mine, onQuoteClick, store) }
    },
    selection = selection,
    highlighted = highlighted,
    rowModifier = if (selection != null) {
        // In selection mode a tap toggles the selection.
        Modifier.clickable(onClick = onSelect)
    } else {
        // Outside selection mode only a double click acts, starting a reply unless the message is
        // deleted.
        Modifier.combinedClickable(
            onClick = {},  // no-op — a single click does nothing
            onDoubleClick = remember(message, onReply) { { if (!message.deleted) onReply() } },
        )
    },
)
