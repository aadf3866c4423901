/*
 * Draws the chat timeline in Compose: message rows grouped into runs, centered service lines, a
 * scroll-down button with an unread badge, and a floating date pill. runPosition checks each
 * message against its neighbours with sameRun. MessageRow then uses that result to pick top
 * padding, bubble shape, where the avatar goes and whether the sender name shows. Text bodies pass
 * through linkified, which splits them at URL regex matches and wraps each match in a link
 * annotation. MessageRow and ScrollDownButton take their colors from LocalTg.
 */
package mess.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MessageDto
import mess.shared.MessageKind

/** Longest gap between two messages of one run (5 minutes). */
private const val RUN_GAP_MS = 300_000L

/** True when [b] continues [a]'s run: both text messages from the same sender,
 *  at most [RUN_GAP_MS] apart and on the same day. */
private fun sameRun(a: MessageDto, b: MessageDto): Boolean {
    // Only text messages form runs, so a message of any other kind always stands alone.
    if (a.kind != MessageKind.TEXT || b.kind != MessageKind.TEXT) return false
    if (a.senderId != b.senderId) return false
    // abs makes the check work in either order. Messages 300,000 ms apart still join, but 300,001
    // ms apart do not.
    if (abs(b.createdAt - a.createdAt) > RUN_GAP_MS) return false
    // The day check uses the device's default zone. Two messages two minutes apart on either side
    // of local midnight therefore start separate runs.
    val zone = ZoneId.systemDefault()
    val da = Instant.ofEpochMilli(a.createdAt).atZone(zone).toLocalDate()
    val db = Instant.ofEpochMilli(b.createdAt).atZone(zone).toLocalDate()
    return da == db
}

/** Position of the message at [index] within its run (grouping + tails). */
fun runPosition(messages: List<MessageDto>, index: Int): RunPosition {
    // Index 0 never joins above and the last index never joins below, so index must be within the
    // list. For three text messages from one sender a minute apart, the result is (false,true),
    // then (true,true), then (false,true) turned around to (true,false) for the last one.
    val joinedAbove = index > 0 && sameRun(messages[index - 1], messages[index])
    val joinedBelow = index < messages.lastIndex && sameRun(messages[index], messages[index + 1])
    return RunPosition(joinedAbove, joinedBelow)
}

/** [text] with its URLs turned into links styled with [linkColor]; other text stays plain. */
fun linkified(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // last marks where the text not yet appended begins, just after the previous match.
    var last = 0
    for (m in URL.findAll(text)) {
        append(text.substring(last, m.range.first))
        val href = m.value.let { if (it.startsWith("www.")) "https://$it" else it }
        val link = LinkAnnotation.Url(href, TextLinkStyles(SpanStyle(color = linkColor)))
        withLink(link) { append(m.value) }
        // range.last is inclusive, so the next plain segment starts one character after it.
        last = m.range.last + 1
    }
    // Appends whatever follows the last match, or the whole text when nothing matched.
    append(text.substring(last))
}

/** One message bubble: avatar slot (groups), bubble with optional quote / media /
 *  text, and meta (time + ticks). */
@Composable
fun MessageRow(
    message: MessageDto,
    chat: ChatDto,
    meId: Long,
    run: RunPosition,
    time: String,
    ticks: Ticks?,
    senderName: String,
    textStyle: TextStyle,
    maxBubbleWidth: Dp,
    bubbleModifier: Modifier = Modifier,
    senderAvatar: @Composable () -> Unit = {},
    /** The message's media and file attachments — rendered above the text,
     *  or bare when media-only. */
    attachments: @Composable () -> Unit = {},
    /** Quoted parent shown above the text, or null when there is no reply. */
    quote: (@Composable () -> Unit)? = null,
    /** Whether the message is selected (selection-mode tint and tick); null outside selection mode. */
    selection: Boolean? = null,
    /** Whether the row is highlighted. */
    highlighted: Boolean = false,
    rowModifier: Modifier = Modifier,
) {
    val tg = LocalTg.current
    // A null senderId never equals meId, so such a message is drawn as incoming.
    val mine = message.senderId == meId
    val group = chat.type == ChatType.GROUP
    val lastInRun = !run.joinedBelow
    // Selection and highlight use the same accent tint, so both look the same.
    val rowBg = when {
        selection == true -> tg.accent.copy(alpha = 0.18f)
        highlighted -> tg.accent.copy(alpha = 0.18f)
        else -> Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .then(rowModifier)
            .padding(top = if (run.joinedAbove) 2.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // null means selection mode is off. false still draws the check, unticked.
        if (selection != null) {
            SelectionCheck(selection, Modifier.padding(start = 4.dp, end = 8.dp))
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            if (!mine && group) {
                // Every incoming group message keeps the 38 dp slot so a run lines up evenly. The
                // avatar is drawn only on the last message, next to the bottom bubble.
                Box(Modifier.width(38.dp)) {
                    if (lastInRun) senderAvatar()
                }
            }
            // A media-only message with no reply skips the filled bubble. Its tail-side padding
            // keeps it in line with real bubbles.
            if (isMediaOnly(message) && message.reply == null) {
                // Bare media: the media itself is the bubble, time overlaid.
                // A reply falls through to the filled bubble below.
                Box(
                    bubbleModifier.padding(
                        start = if (mine) 0.dp else tailWidth,
                        end = if (mine) tailWidth else 0.dp,
                    ),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { attachments() }
                    // The time and ticks are drawn in white over the bottom-end corner of the
                    // media.
                    MetaOverlay(
                        meta = { MessageMeta(time, message.editedAt != null, ticks, Color.White, Color.White) },
                        modifier = Modifier.align(Alignment.BottomEnd),
                    )
                }
            } else {
                // The shape is rebuilt only when direction or run position changes, so
                // recomposition does not make a new shape each time.
                val shape = remember(mine, lastInRun, run) { BubbleShape(mine, lastInRun, run.joinedAbove, run.joinedBelow) }
                Box(
                    bubbleModifier
                        .widthIn(max = maxBubbleWidth)
                        .shadow(0.5.dp, shape, clip = false)
                        .background(if (mine) tg.outgoingBubble else tg.incomingBubble, shape)
                        .padding(
                            start = if (mine) 10.dp else 10.dp + tailWidth,
                            end = if (mine) 10.dp + tailWidth else 10.dp,
                            top = 6.dp,
                            bottom = 6.dp,
                        ),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // In groups, the sender name shows only on the first incoming message of a
                        // run.
                        if (!mine && group && !run.joinedAbove) {
                            Text(
                                senderName,
                                color = paletteColor(senderPalette, message.senderId ?: 0L),
                                style = textStyle.copy(fontSize = textStyle.fontSize * 0.9f, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        message.forwardedFrom?.let {
                            Text("Переслано от $it", color = tg.link, style = textStyle.copy(fontSize = textStyle.fontSize * 0.85f))
                        }
                        // A deleted message never shows its quote.
                        if (!message.deleted) quote?.invoke()
                        val meta: @Composable () -> Unit = {
                            val edited = message.editedAt != null && !message.deleted
                            MessageMeta(time, edited, ticks, if (mine) tg.outgoingMeta else tg.incomingMeta, tg.readTicks)
                        }
                        // Deleted messages render as an italic placeholder.
                        when {
                            // Deleted wins over any text, so attachments and the text body are
                            // both skipped.
                            message.deleted -> TextWithMeta(
                                text = { onLayout ->
                                    Text(
                                        "Сообщение удалено", color = tg.secondaryText, style = textStyle.copy(fontStyle = FontStyle.Italic),
                                        onTextLayout = onLayout,
                                    )
                                },
                                meta = meta,
                            )
                            // The linkified text gets the meta through TextWithMeta, which
                            // receives the Text's layout result through onLayout.
                            message.text.isNotBlank() -> {
                                // Attachments go above the text.
                                attachments()
                                TextWithMeta(
                                    text = { onLayout ->
                                        Text(linkified(message.text, tg.link), color = tg.text, style = textStyle, onTextLayout = onLayout)
                                    },
                                    meta = meta,
                                )
                            }
                            else -> {
                                // Attachment-only: media/file leads, meta below.
                                attachments()
                                // With no text, the meta goes at the end edge of the column, below
                                // the attachments.
                                Box(Modifier.align(Alignment.End)) { meta() }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A centered service line. */
@Composable
fun ServiceRow(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { ServicePill(text) }
}

/** Round button with a down arrow and an unread-count badge on the top edge. */
@Composable
fun ScrollDownButton(unread: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val tg = LocalTg.current
    Box(modifier) {
        Box(
            Modifier
                .size(44.dp)
                .shadow(3.dp, CircleShape)
                .clip(CircleShape)
                .background(tg.panel)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { TgIcon(TgIcons.arrowDown, tg.secondaryText, 28.dp) }
        // The badge shows only for a positive count. Zero or a negative count hides it.
        if (unread > 0) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-10).dp)
                    .clip(CircleShape)
                    .background(tg.unreadBadge)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                Text(
                    if (unread > 999) "999+" else unread.toString(),
                    color = Color.White,
                    style = TextStyle(fontSize = 12.sp),
                )
            }
        }
    }
}

private val URL = Regex("""(https?://|www\.)[^\s<>"]+[^\s<>".,;:!?)\]]""")

/** Date pill floating over the timeline; shown while [visible] is true and
 *  [label] is set. */
@Composable
fun FloatingDate(label: String?, visible: Boolean, modifier: Modifier = Modifier) {
    // When label turns null, the pill fades out and shows an empty string while the exit animation
    // runs.
    AnimatedVisibility(
        visible = visible && label != null,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = modifier,
    ) { ServicePill(label ?: "") }
}
