/*
 * Draws the outgoing bubble for a message from ChatStore that the server has not yet confirmed. It
 * shows the reply quote, attached files, text and upload progress. Under that it shows either
 * sending ticks or, once the message has failed, a red notice with buttons that hand the message's
 * clientMsgId back to the store to retry or discard it.
 */
package mess.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.client.ChatStore
import mess.client.PendingMessage
import mess.client.humanSize
import mess.ui.BubbleShape
import mess.ui.LocalTg
import mess.ui.MessageMeta
import mess.ui.ReplyQuote
import mess.ui.TgColors
import mess.ui.Ticks
import mess.ui.tailWidth

/**
 * Body text style for the pending message, a 15 sp font on a 20 sp line height.
 */
private val MessageText: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)

@Composable
internal fun PendingBubble(pending: PendingMessage, store: ChatStore, maxBubble: Dp) {
    val tg = LocalTg.current
    // The flags are constant, so remember builds the shape once and reuses it across
    // recompositions.
    val shape = remember {
        BubbleShape(true, true, false, false)
    }
    // Arrangement.End pushes the bubble to the right edge, where outgoing messages sit.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // background comes before padding in the chain, so the padding lands inside the coloured
        // shape. widthIn caps the bubble at maxBubble, but narrow content can still shrink it.
        Column(
            modifier = Modifier
                .widthIn(max = maxBubble)
                .background(tg.outgoingBubble, shape)
                .padding(
                    start = 10.dp,
                    top = 6.dp,
                    end = 10.dp + tailWidth,  // место под хвостик
                    bottom = 6.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Цитата ответа (если pending — ответ на сообщение).
            pending.reply?.let { reply ->
                ReplyQuote(reply, true, null, {})
            }
            // Each attachment gets one line with its name and its size as formatted by humanSize.
            pending.files.forEach { file ->
                Text(
                    text = "📎 ${file.name} · ${humanSize(file.size)}",
                    color = tg.text,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
            // Empty or whitespace-only text is skipped, so a files-only message shows no blank
            // line.
            if (pending.text.isNotBlank()) {
                Text(text = pending.text, color = tg.text, style = MessageText)
            }
            // Прогресс отправки.
            pending.progress?.let { fraction ->
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.fillMaxWidth(),
                    color = tg.accent,
                )
            }
            // A failed message shows the error row in place of the ticks, so the two states never
            // appear together.
            if (pending.failed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Не отправлено", color = Color(0xFFE53935), style = TextStyle(fontSize = 12.sp))
                    TextButton(onClick = { store.retry(pending.clientMsgId) }) {
                        retryLabel(tg)
                    }
                    TextButton(onClick = { store.discard(pending.clientMsgId) }) {
                        discardLabel(tg)
                    }
                }
            } else {
                // align(End) overrides the column's Start alignment for this child only, putting
                // the ticks at the bottom right.
                Box(modifier = Modifier.align(Alignment.End)) {
                    // Часы — пока pending.
                    MessageMeta("", false, Ticks.SENDING, tg.outgoingMeta, tg.readTicks)
                }
            }
        }
    }
}

@Composable
private fun RowScope.retryLabel(tg: TgColors) {
    Text("Повторить", color = tg.accent)
}

@Composable
private fun RowScope.discardLabel(tg: TgColors) {
    Text("Удалить", color = tg.secondaryText)
}
