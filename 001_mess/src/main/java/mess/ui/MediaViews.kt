/*
 * Lays out the media and file parts of a message bubble. MediaPreview sizes a rounded tile from
 * the file's width and height so that its longer side equals the given maximum. It paints the
 * loaded thumbnail cropped into that tile and draws the caller's overlay on top, which is where
 * the translucent ExpiryPill and MetaOverlay labels are meant to sit. FileRow draws an attachment
 * without a preview as a clickable row whose round icon follows the FileIcon state. isMediaOnly
 * relies on hasPreview, which counts a file as previewable when it has a thumbnail id.
 */
package mess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.shared.FileDto
import mess.shared.MessageDto

/** A message made only of previewable media ([hasPreview]): no text, not deleted. */
fun isMediaOnly(message: MessageDto): Boolean =
    !message.deleted && message.text.isBlank() && message.attachments.isNotEmpty() &&
        message.attachments.all { it.hasPreview }

/**
 * A photo or video preview at most [maxSize] on its longer side, with [overlay] drawn on top.
 * An [aspectRatio] of 0 takes the file's own ratio; until [thumb] loads a plain tile shows.
 */
@Composable
fun MediaPreview(
    thumb: ImageBitmap?,
    file: FileDto,
    maxSize: Dp,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 0f,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    val tg = LocalTg.current
    val w = file.width
    val h = file.height
    // An explicit aspectRatio wins. Otherwise the file's width over height is used, clamped to
    // 0.4..2.5 so that extreme shapes stay usable. Failing both, the tile is square. A 1920×1080
    // file gives about 1.78, while a 100×1000 file gives 0.1 and is raised to 0.4.
    val ratio = when {
        aspectRatio > 0f -> aspectRatio
        w != null && h != null && w > 0 && h > 0 -> (w.toFloat() / h).coerceIn(0.4f, 2.5f)
        else -> 1f
    }
    // Keeps the longer side at maxSize. With maxSize 240.dp, ratio 2 gives 240×120. Ratio 0.5
    // gives width 120 and height 120/0.5 = 240.
    val width = if (ratio >= 1f) maxSize else maxSize * ratio
    // Clipping before the background rounds the placeholder as well, so the tile shows in the
    // servicePill colour while thumb is still null.
    Box(modifier.size(width, width / ratio).clip(RoundedCornerShape(12.dp)).background(tg.servicePill)) {
        if (thumb != null) {
            // Crop fills the whole box and trims the edges when the clamped ratio differs from the
            // picture's own. The file name serves as the content description, which the UI tests
            // search by.
            Image(thumb, file.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Called after the image, so anything the caller places here is drawn above the picture.
        overlay()
    }
}

/** Small dark pill with white text, laid over media. */
@Composable
fun ExpiryPill(label: String, modifier: Modifier = Modifier) {
    // Color(0x88000000) is ARGB black at about half opacity, so the media stays faintly visible
    // behind the label.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).then(modifier)
            .background(Color(0x88000000)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = TextStyle(fontSize = 11.sp),
    )
}

/** Time and ticks on a dark pill, for meta drawn over media. */
@Composable
fun MetaOverlay(meta: @Composable () -> Unit, modifier: Modifier = Modifier) {
    // The first padding comes before the clip, so it acts as a 6.dp margin from the media's edge.
    // The second padding spaces the meta inside the dark pill.
    Box(
        modifier.padding(6.dp).clip(RoundedCornerShape(10.dp)).background(Color(0x88000000))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) { meta() }
}

/** A document in a message: round state icon, name, [meta] line, then [below]. */
@Composable
fun FileRow(
    name: String,
    meta: String,
    outgoing: Boolean,
    icon: FileIcon,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    below: @Composable ColumnScope.() -> Unit = {},
) {
    val tg = LocalTg.current
    // The whole row, icon and text together, is one click target.
    Row(modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .background(if (outgoing) tg.outgoingFileIcon else tg.incomingFileIcon),
            contentAlignment = Alignment.Center,
        ) {
            // Loading is matched by type because it carries its own progress, passed as a lambda
            // so the indicator reads the current value when it draws. The other states map to
            // fixed white icons on the coloured circle.
            when (icon) {
                is FileIcon.Loading -> CircularProgressIndicator(
                    progress = { icon.progress }, modifier = Modifier.size(30.dp), color = Color.White,
                )
                FileIcon.Download -> TgIcon(TgIcons.download, Color.White, 24.dp)
                FileIcon.Ready -> TgIcon(TgIcons.file, Color.White, 24.dp)
                FileIcon.Gone -> TgIcon(TgIcons.gone, Color.White, 24.dp)
            }
        }
        // The name is cut to one line with an ellipsis. The meta line takes the incoming or
        // outgoing meta colour, and below adds any extra content under both.
        Column(Modifier.padding(start = 10.dp)) {
            Text(
                name, color = tg.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
            Text(meta, color = if (outgoing) tg.outgoingMeta else tg.incomingMeta, style = TextStyle(fontSize = 13.sp))
            below()
        }
    }
}
