/*
 * Shows one chat attachment either as a preview card (when the file has a preview) or as a
 * document row. The download state picks the overlay or icon and decides what a click does: open
 * the file, reveal it in the file manager, or ask for a download through onDownload. The file's
 * owner can extend its storage time from a badge menu on previews or a link under documents. Both
 * use the same dropdown, which calls store.extend in a coroutine, and each badge or link keeps its
 * own open flag.
 */
package mess.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Desktop

import kotlinx.coroutines.launch

import mess.client.ChatStore
import mess.client.expiresIn
import mess.client.humanSize
import mess.client.isExpired
import mess.desktop.revealInExplorer
import mess.shared.FileDto
import mess.ui.ExpiryPill
import mess.ui.FileIcon
import mess.ui.FileRow
import mess.ui.LocalTg
import mess.ui.MediaPreview
import mess.ui.hasPreview

/** вложение в сообщении.*/
@Composable
fun AttachmentCard(
    file: FileDto,
    state: DownloadState?,
    store: ChatStore,
    outgoing: Boolean,
    onDownload: (FileDto, Boolean) -> Unit,
) {
    if (file.hasPreview) {
        val thumb = thumbnailBitmap(store, file.thumbnailId)
        val onClick = {
            if (state is DownloadState.Done) {
                // Any failure to open the file is caught and dropped, so nothing visible happens
                // in that case.
                runCatching { Desktop.getDesktop().open(state.file) }.getOrElse { }
            } else {
                // Preview clicks pass true as the second argument, and document rows pass false. A
                // click here also fires while a download is Running, whereas the row path ignores
                // clicks in that state.
                onDownload(file, true)
            }
        }
        MediaPreview(thumb, file, 320.dp, Modifier.clickable(onClick = onClick), 0f) {
            ExpiryBadge(file, store, Modifier.align(Alignment.TopEnd))
            // Binding state to s lets the branches read progress and reason. A progress of 0.456
            // shows as "45%" because the value is truncated, not rounded.
            when (val s = state) {
                is DownloadState.Running ->
                    Text(
                        "${(s.progress * 100).toInt()}%",
                        modifier = Modifier.align(Alignment.Center)
                            .background(Color(0x88000000), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                    )
                is DownloadState.Failed ->
                    Text(
                        s.reason,
                        modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                            .background(Color(0xCCB00020), RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp),
                        color = Color.White,
                        style = TextStyle(fontSize = 12.sp),
                    )
                else -> Unit
            }
        }
    } else {
        // Expiry is checked before any download state, so an expired file shows the Gone icon even
        // if it was already downloaded.
        val expired = file.isExpired()
        val icon =
            when {
                expired -> FileIcon.Gone
                // The order of the checks matters, because Running must be matched before Done and
                // before the Download fallback.
                state is DownloadState.Running -> FileIcon.Loading(state.progress)
                state is DownloadState.Done -> FileIcon.Ready
                else -> FileIcon.Download
            }
        // Expired files show only the expiry notice. Otherwise the text joins the humanSize and
        // expiresIn results with a middle dot.
        val meta = if (expired) "срок хранения истёк" else "${humanSize(file.size)} · ${expiresIn(file.expiresAt)}"
        val onClick = {
            when (state) {
                is DownloadState.Done -> revealInExplorer(state.file)
                is DownloadState.Running -> {}
                else -> onDownload(file, false)
            }
        }
        FileRow(file.name, meta, outgoing, icon, onClick, Modifier.padding(vertical = 2.dp)) {
            // A failed download shows its reason inside the row, and clicking again retries
            // through onDownload.
            if (state is DownloadState.Failed) {
                Text(state.reason, color = Color(0xFFE53935), style = TextStyle(fontSize = 12.sp))
            }
            // продлить может только владелец файла
            if (!expired && file.ownerId == store.me.id && file.expiresAt != null) {
                // When expiresAt is null the file has no limit, so there is nothing to extend and
                // the link stays hidden.
                ExtendLink(file, store)
            }
        }
    }
}

/** бейдж «сколько осталось». Для владельца тап раскрывает меню продления. */
@Composable
private fun ExpiryBadge(file: FileDto, store: ChatStore, modifier: Modifier) {
    // The same owner rule as the document link. When it is false, the clickable is disabled, so
    // the menu can never open.
    val extendable = file.ownerId == store.me.id && file.expiresAt != null
    // Each badge keeps its own open flag across recompositions.
    var open by remember { mutableStateOf(false) }
    Box(modifier.padding(6.dp)) {
        // A null expiry gets a fixed label instead of a countdown.
        val label = if (file.expiresAt == null) "бессрочно" else expiresIn(file.expiresAt)
        ExpiryPill(
            label,
            Modifier.clickable(enabled = extendable, onClick = { open = true }),
        )
        // The menu sits in the same Box as its anchor so the dropdown appears next to the pill.
        // onClose resets the flag.
        ExtendMenu(open, file, store) { open = false }
    }
}

/** ссылка под карточкой документа. Показывается только владельцу. */
@Composable
private fun ExtendLink(file: FileDto, store: ChatStore) {
    val tg = LocalTg.current
    var open by remember { mutableStateOf(false) }
    Box {
        Text(
            "Хранить дольше",
            modifier = Modifier.clickable { open = true }.padding(top = 2.dp),
            color = tg.link,
            style = TextStyle(fontSize = 13.sp),
        )
        // Shares the dropdown with the badge, but this one is anchored under the link text.
        ExtendMenu(open, file, store) { open = false }
    }
}

/** общее выпадающее меню продления*/
@Composable
private fun ExtendMenu(open: Boolean, file: FileDto, store: ChatStore, onClose: () -> Unit) {
    // The scope belongs to this composable, so an extend call still in flight is cancelled if the
    // menu leaves the composition.
    val scope = rememberCoroutineScope()
    DropdownMenu(expanded = open, onDismissRequest = onClose) {
        // Each item closes the menu first, then calls store.extend with 7, 30 or null days, where
        // null means unlimited. Errors from the call are caught and not shown.
        listOf(
            7 to "Хранить ещё 7 дней",
            30 to "Хранить ещё 30 дней",
            null to "Хранить бессрочно",
        ).forEach { (days, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    onClose()
                    scope.launch { runCatching { store.extend(file, days) } }
                },
            )
        }
    }
}
