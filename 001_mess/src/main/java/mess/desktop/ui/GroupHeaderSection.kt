/*
 * Shows a group's profile header as one lazy-list item: avatar, member and online counts, and, for
 * managers, an avatar picker and a title editor. GroupProfile creates the error and title state,
 * keyed to the chat id, and hands both holders to groupHeaderSection, which reads and writes them.
 * Avatar changes and renames run through attempt on the given scope, and its error callback writes
 * into the shared error state shown under the header.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.displayTitle
import mess.shared.ChatDto
import mess.ui.BigAvatar
import mess.ui.ProfileBody
import mess.ui.ProfileGap
import mess.ui.ProfileHeader
import mess.ui.TgColors

@Composable
internal fun GroupProfile(
    chat: ChatDto,
    store: ChatStore,
    online: Int,
    canManage: Boolean,
    tg: TgColors,
    scope: CoroutineScope,
) {
    // Both holders reset when chat.id changes, and a null title starts the field empty. They are
    // created here, outside the list item, so the section can take them as plain parameters.
    val error = remember(chat.id) { mutableStateOf<String?>(null) }
    val title = remember(chat.id) { mutableStateOf(chat.title ?: "") }

    ProfileBody {
        groupHeaderSection(chat, store, online, canManage, tg, scope, error, title)
    }
}

// Header of the group profile: photo and title, renaming for managers, and the shared error.
internal fun LazyListScope.groupHeaderSection(
    chat: ChatDto,
    store: ChatStore,
    online: Int,
    canManage: Boolean,
    tg: TgColors,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    titleState: MutableState<String>,
) {
    // The delegates let the item read and write the caller's holders directly.
    var error by errorState
    var title by titleState
    item {
        // With 5 members and 2 online, the subtitle reads "5 участн., 2 в сети". With 0 online,
        // the part after the comma is dropped.
        ProfileHeader(
            chat.displayTitle(store.me),
            "${chat.members.size} участн." + (if (online > 0) ", $online в сети" else ""),
            false,
            false,
            {
                // Only managers may click the avatar to replace it.
                val changeAvatar = if (canManage) {
                    // Keyed on scope, store and chat, the same click lambda is kept until one of
                    // them changes. A cancelled pick (null file) does nothing.
                    remember(scope, store, chat) {
                        {
                            val file = pickImage()
                            if (file != null) {
                                attempt(scope, { error = it }) { SetGroupAvatar(store, chat, file)() }
                            }
                        }
                    }
                } else null
                BigAvatar(
                    chat.displayTitle(store.me),
                    chat.id,
                    thumbnailBitmap(store, chat.avatarThumbId),
                    110.dp,
                    onClick = changeAvatar,
                )
            },
        )
        if (canManage) {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(64) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Название") },
                    singleLine = true,
                )
                // RenameGroup receives the state holder rather than the string, so it sees the
                // title at click time, not the value when the lambda was remembered.
                val save = remember(scope, store, chat) {
                    {
                        attempt(scope, { error = it }) {
                            // Only the title is sent, trimmed, so "  Team " is saved as
                            // "Team".
                            RenameGroup(store, chat, titleState)()
                        }
                    }
                }
                // Enabled only for a non-blank title that differs from chat.title after trimming.
                // With chat.title "Team", typing "Team " leaves the button disabled. A null
                // chat.title enables any non-blank text.
                TextButton(
                    onClick = save,
                    enabled = title.isNotBlank() && title.trim() != chat.title,
                ) { Text("Сохранить") }
            }
            Text(
                "Нажмите на фото, чтобы сменить его",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = tg.secondaryText,
                style = TextStyle(fontSize = 12.sp),
            )
        }
        // Shown whenever error is non-null; nothing in this item clears it.
        error?.let {
            Text(it, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = Color(0xFFE53935))
        }
        ProfileGap()
    }
}
