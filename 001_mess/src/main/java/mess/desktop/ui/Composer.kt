/*
 * Renders a chat's input panel and turns typed text plus picked files into a send or an edit
 * through ChatStore. Text and attachments are remembered per chatId, and the text is seeded from
 * the store's drafts; while not editing, every keystroke is saved back as the draft. An editing
 * message takes precedence over a reply: it prefills the field and hides both the reply bar and
 * the attach button, and its submit calls edit instead of send. submit() is shared by the Enter
 * key and the send button, and it launches store calls on the composable's scope without waiting
 * for them.
 */
package mess.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.desktop.FileUploadSource
import mess.shared.MessageDto
import mess.ui.LocalTg
import mess.ui.ReplyBar

/**
 * Shared by the placeholder and the field, so the hint sits exactly where typed text will appear.
 */
private val MessageText = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)

@Composable
internal fun Composer(
    chatId: Long,
    store: ChatStore,
    editing: MessageDto?,
    replyTo: MessageDto?,
    onDoneEditing: () -> Unit,
    onDoneReplying: () -> Unit,
) {
    val tg = LocalTg.current
    // Черновик переживает переключение чатов: подтягиваем сохранённый текст.
    var text by remember(chatId) { mutableStateOf(store.drafts.value[chatId].orEmpty()) }
    // Keyed by chatId and never written to the store, so switching chats drops any attachments
    // that have not been sent.
    val files = remember(chatId) { mutableStateListOf<File>() }
    val scope = rememberCoroutineScope()

    // Отправка (или сохранение правки) текущего текста и вложений.
    fun submit() {
        // Only the trimmed text is sent or saved. For example, "  hi " becomes "hi".
        val body = text.trim()
        // Text of only spaces with no files does nothing, which matches the send button's
        // isNotBlank check.
        if (body.isEmpty() && files.isEmpty()) return
        if (editing != null) {
            // A failing edit is swallowed here, and onDoneEditing runs right away rather than
            // after the edit finishes.
            scope.launch { runCatching { store.edit(editing, body) } }
            onDoneEditing()
        } else {
            // Copied before files.clear() below, because the launched coroutine may run later and
            // would otherwise see an empty list.
            val attachments = files.toList()
            scope.launch { store.send(chatId, body, attachments.map(::FileUploadSource), replyTo) }
            // Clears the saved draft so returning to this chat does not bring the sent text back.
            store.setDraft(chatId, "")
            files.clear()
            if (replyTo != null) onDoneReplying()
        }
        // Empty after a send; after an edit the chat's unsent draft comes back, as on cancel.
        text = store.drafts.value[chatId].orEmpty()
    }

    // Редактирование предзаполняет поле.
    LaunchedEffect(editing) { if (editing != null) text = editing.text }

    Column(Modifier.fillMaxWidth().background(tg.panel)) {
        HorizontalDivider(color = tg.divider)
        // Полоса редактирования: «Редактирование», превью исходного текста и кнопка отмены.
        if (editing != null) {
            Row(
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Редактирование", color = tg.accent, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                    Text(
                        editing.text, color = tg.secondaryText,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = TextStyle(fontSize = 13.sp),
                    )
                }
                // Cancel throws away the edited text and restores the chat's draft. The draft was
                // not touched during editing, because onValueChange skips setDraft in that mode.
                TextButton(onClick = {
                    onDoneEditing()
                    text = store.drafts.value[chatId].orEmpty()
                }) { Text("✕", color = tg.secondaryText) }
            }
        }
        // Полоса ответа; во время редактирования не показывается.
        if (replyTo != null && editing == null) {
            // Shown only when not editing, so editing hides a pending reply without clearing
            // replyTo.
            ReplyBar(store.quoteOf(replyTo), onDoneReplying)
        }
        // Ожидающие вложения: превью имён, удаление по клику.
        if (files.isNotEmpty()) {
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Clicking a chip calls remove, which drops only the first matching File, so a
                // file picked twice needs two clicks to remove.
                files.forEach { f ->
                    AssistChip(onClick = { files.remove(f) }, label = { Text(f.name) })
                }
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Во время редактирования добавлять вложения нельзя — кнопка скрыта.
            if (editing == null) {
                // Picked files are appended with no check for duplicates.
                IconButton(onClick = { files += pickFiles() }) { Text("📎", color = tg.secondaryText) }
            }
            Box(Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 10.dp)) {
                if (text.isEmpty()) Text("Написать сообщение…", color = tg.secondaryText, style = MessageText)
                // While editing, keystrokes change only the local text, so the saved draft stays
                // intact for cancel and for the restore after submit.
                BasicTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        if (editing == null) store.setDraft(chatId, it)
                        scope.launch(block = TypingAction(store, chatId))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onEnter(::submit),
                    textStyle = MessageText.copy(color = tg.panelText),
                    cursorBrush = SolidColor(tg.accent),
                    maxLines = 8,
                )
            }
            // Disabled for whitespace-only text with no files. Enter still calls submit, which
            // then returns early.
            IconButton(
                onClick = ::submit,
                enabled = text.isNotBlank() || files.isNotEmpty(),
            ) {
                // The colour uses the same test as enabled, so the arrow is accent-coloured only
                // when a send would go through.
                Text("➤", color = if (text.isNotBlank() || files.isNotEmpty()) tg.accent else tg.secondaryText)
            }
        }
    }
}
