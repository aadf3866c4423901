/*
 * Draws the quote parts of a chat screen in Compose: a tappable quote block inside a message
 * bubble, a full-width bar for the message being answered with a cancel button, and the circle
 * used in multi-select mode. Both quote views take their second line from quoteText, which falls
 * back from the deleted marker to the text, then to a label from attachmentLabel. Colours come
 * from the theme read via LocalTg.current on each composition.
 */
package mess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.shared.FileDto
import mess.shared.ReplyDto

/** Русская подпись вложения, когда цитируемое сообщение состоит только из файла. */
fun attachmentLabel(file: FileDto): String = when {
    // Only the MIME prefix is checked, so "image/png" and "image/jpeg" both give the photo label
    // and "video/mp4" the video label; every other type shows the file's own name.
    file.mime.startsWith("image/") -> "Фото"
    file.mime.startsWith("video/") -> "Видео"
    else -> file.name
}

/** Строка содержимого цитаты: текст, подпись вложения или «Сообщение удалено». */
fun quoteText(reply: ReplyDto): String = when {
    // Branch order sets priority: a deleted reply shows the deleted marker even if text or an
    // attachment is still present, and non-blank text wins over an attachment, so a photo with a
    // caption is quoted by its caption.
    reply.deleted -> "Сообщение удалено"
    reply.text.isNotBlank() -> reply.text
    // This branch is reached only after the null test on the same property; when nothing matches,
    // the result is empty and the quote's second line stays blank.
    reply.attachment != null -> attachmentLabel(reply.attachment!!)
    else -> ""
}

/**
 * Блок цитаты: узкая полоса акцентного цвета, имя автора и текст. Если передан [thumbnail],
 * рядом рисуется его мини-превью.
 */
@Composable
fun ReplyQuote(
    reply: ReplyDto,
    outgoing: Boolean,
    thumbnail: ImageBitmap?,
    onClick: () -> Unit,
) {
    val t = LocalTg.current
    // Outgoing quotes use the theme's outgoing meta colour; incoming ones pick from senderPalette
    // by sender id, with a null senderId looked up as 0.
    val accent = if (outgoing) t.outgoingMeta else paletteColor(senderPalette, reply.senderId ?: 0L)
    // Clip comes before background and clickable so the tint and ripple follow the rounded
    // corners; IntrinsicSize.Min sizes the row to its content so the fillMaxHeight strip below
    // stretches to the text height instead of filling the parent.
    Row(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(accent.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .height(IntrinsicSize.Min)
            .padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        if (thumbnail != null) {
            Image(
                bitmap = thumbnail,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .padding(start = 6.dp, top = 4.dp, bottom = 4.dp)
                    .size(34.dp)
                    .clip(RoundedCornerShape(4.dp)),
            )
        }
        Column(Modifier.padding(start = 7.dp, top = 3.dp, bottom = 3.dp)) {
            Text(
                reply.senderName,
                color = accent,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // The primary text colour is used only for live replies with real text; attachment
            // labels, the deleted marker and the empty case get the secondary colour, and deleted
            // replies are also italic.
            Text(
                quoteText(reply),
                color = if (reply.text.isNotBlank() && !reply.deleted) t.text else t.secondaryText,
                style = TextStyle(
                    fontSize = 13.sp,
                    fontStyle = if (reply.deleted) FontStyle.Italic else FontStyle.Normal,
                ),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Панель с цитируемым сообщением; заголовок [title] и значок [icon] можно переопределить.
 * Крестик справа вызывает [onClose].
 */
@Composable
fun ReplyBar(
    reply: ReplyDto,
    onClose: () -> Unit,
    title: String = "В ответ ${reply.senderName}",
    icon: ImageVector = TgIcons.reply,
) {
    val t = LocalTg.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(t.panel)
            .padding(start = 14.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(icon, t.accent, 24.dp)
        // Unlike ReplyQuote, the divider here has a fixed 34dp height rather than following the
        // content.
        Box(Modifier.padding(start = 12.dp).width(2.dp).height(34.dp).background(t.accent))
        // weight(1f) gives the text the leftover width, so long titles ellipsize instead of
        // pushing the close button out of the row.
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(
                title,
                color = t.accent,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                quoteText(reply),
                color = t.secondaryText,
                style = TextStyle(fontSize = 14.sp),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The close button is the bar's only click target; the default title is built from
        // reply.senderName each time the bar composes.
        IconButton(onClick = onClose) {
            TgIcon(TgIcons.close, t.secondaryText, 22.dp, contentDescription = "Отменить")
        }
    }
}

/**
 * Кружок выбора в режиме множественного выделения: пустой круг с тонкой белой рамкой либо
 * белый кружок с галочкой акцентного цвета.
 */
@Composable
fun SelectionCheck(checked: Boolean, modifier: Modifier = Modifier) {
    val t = LocalTg.current
    // Both states occupy the same 24dp box, so toggling selection does not shift the layout.
    Box(modifier.size(24.dp), contentAlignment = Alignment.Center) {
        if (checked) {
            // Белый фон делает галочку контрастной поверх пузыря.
            Box(Modifier.size(22.dp).clip(CircleShape).background(Color.White))
            // Box draws later children on top, so the icon sits over the 22dp white disk.
            TgIcon(TgIcons.checkCircle, t.accent, 24.dp)
        } else {
            Box(
                Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .border(2.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                    .background(Color(0x22000000))
            )
        }
    }
}
