/*
 * Each function draws one item of a profile tab. The media row and the file row both read download
 * state from the shared downloads map, keyed by file id. Because that map is snapshot state, a row
 * recomposes when its file's entry changes. The link row pulls links out of the message text with
 * a regex.
 */
package mess.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.shortWhen
import mess.shared.FileDto
import mess.shared.MessageDto
import mess.ui.LocalTg
import mess.ui.MediaPreview

// Rows of the shared media, files and links tabs of a profile.

/** Up to three square previews; a downloaded file opens, any other is downloaded and then opened. */
@Composable
internal fun LazyItemScope.ProfileMediaRow(
    row: List<FileDto>,
    scope: CoroutineScope,
    api: MessApi,
    store: ChatStore,
    downloads: SnapshotStateMap<String, DownloadState>,
) {
    // One click handler serves every preview in the row, and it gets the item scope this row runs
    // in.
    val onClick = FileClickHandler(downloads, this, scope, api)
    Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        row.forEach { file ->
            val state = downloads[file.id]
            MediaPreview(thumbnailBitmap(store, file.thumbnailId), file, 130.dp, Modifier.clickable { onClick(file) }, 1f) {
                // Progress is scaled by 100 and truncated, so 0.426 shows "42%". Only a Running
                // entry draws the overlay.
                if (state is DownloadState.Running) {
                    Text("${(state.progress * 100).toInt()}%", Modifier.align(Alignment.Center), color = Color.White)
                }
            }
        }
    }
}

/** One file of the files tab, drawn as a message attachment. */
@Composable
internal fun FileRow(
    file: FileDto,
    downloads: SnapshotStateMap<String, DownloadState>,
    store: ChatStore,
    scope: CoroutineScope,
    api: MessApi,
) {
    Box(Modifier.padding(horizontal = 16.dp)) {
        // A file that was never downloaded has no map entry, so AttachmentCard receives null for
        // its state.
        AttachmentCard(file, downloads[file.id], store, false, FileDownloadHandler(scope, api, downloads))
    }
}

private val linkPattern = Regex("""https?://\S+""")

/** A message of the links tab: each link it holds opens in the browser; the date is below. */
@Composable
internal fun LinkRow(message: MessageDto) {
    val tg = LocalTg.current
    val uri = LocalUriHandler.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        // Matches keep their text order, and a link that appears twice gives two rows.
        val links = linkPattern.findAll(message.text).map { it.value }.toList()
        // The plain text is shown, cut to two lines, only when the message holds no link.
        if (links.isEmpty()) Text(message.text, color = tg.panelText, maxLines = 2, overflow = TextOverflow.Ellipsis)
        links.forEach { link ->
            Text(
                link,
                Modifier.clickable { runCatching { uri.openUri(link) } },
                color = tg.link,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The date line is drawn for every message, with or without links.
        Text(shortWhen(message.createdAt), color = tg.secondaryText, style = TextStyle(fontSize = 12.sp))
    }
}
