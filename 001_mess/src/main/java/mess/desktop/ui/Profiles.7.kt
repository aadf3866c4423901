package mess.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.ui.ProfileGap
import mess.ui.ProfileHeader
import mess.ui.InfoItem
import mess.ui.ActionItem
import mess.ui.TgColors
import mess.ui.TgIcons

@Composable
fun MyProfile(store: ChatStore, onLogout: () -> Unit) {
    val me by store.me.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on me, so both drafts reset to the stored values whenever store.me emits, including
    // right after a successful save; unsaved edits are dropped at that point.
    var name by remember(me) { mutableStateOf(me.displayName) }
    var bio by remember(me) { mutableStateOf(me.bio) }
    // Set before each store call and cleared when it returns; while true, the save and avatar
    // controls are disabled so those calls don't overlap.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val tg = TgColors.current
    val google by store.google.collectAsState()

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ProfileHeader(me.displayName, "в сети", true, false, {
                // аватар в шапке: по нажатию выбирается новый
                ProfileAvatar(store, me, enabled = !busy) {
                    busy = true
                    error = null
                    // The store call returns an error text or null, and its result replaces the
                    // shown error; busy is cleared either way.
                    scope.launch {
                        error = store.changeAvatar()
                        busy = false
                    }
                }
            })

            // кнопки аватара: загрузить и (если он есть) удалить
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            error = store.changeAvatar()
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) {
                    Icon(TgIcons.photo, null, Modifier.size(18.dp), tint = tg.accent)
                    Spacer(Modifier.width(8.dp))
                    Text(if (me.avatarId == null) "Добавить аватар" else "Сменить аватар")
                }
                if (me.avatarId != null) {
                    TextButton(
                        onClick = {
                            busy = true
                            error = null
                            scope.launch {
                                error = store.clearAvatar()
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) { Text("Удалить") }
                }
            }
            ProfileGap()

            Column(
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("Имя") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = bio, onValueChange = { if (it.length <= 280) bio = it },
                    label = { Text("О себе") }, modifier = Modifier.fillMaxWidth(),
                    supportingText = { Text("${bio.length}/280") },
                    maxLines = 4,
                )
                Button(
                    onClick = {
                        error = null
                        busy = true
                        scope.launch { error = store.saveProfile(name, bio); busy = false }
                    },
                    enabled = !busy && name.isNotBlank() &&
                        (name.trim() != me.displayName || bio.trim() != me.bio),
                ) { Text("Сохранить") }
                // Shown for any failed profile, avatar or Google action, since all of them write
                // the same error state.
                error?.let { Text(it, color = Color(0xFFE53935)) }
            }

            ProfileGap()
            // The login is shown with an @ prefix.
            InfoItem(value = "@${me.login}", label = "Имя пользователя", icon = TgIcons.person)

            // привязка Google: показ привязанного аккаунта или запуск desktop-потока
            me.googleEmail?.let { email ->
                InfoItem(value = email, label = "Вход через Google", icon = TgIcons.checkCircle)
                if (me.hasPassword) {
                    // отвязка предлагается только при наличии пароля
                    ActionItem(
                        TgIcons.close, "Отвязать Google",
                        onClick = {
                            busy = true; error = null
                            scope.launch { error = store.unlinkGoogle(); busy = false }
                        },
                    )
                }
            } ?: run {
                // Offered only when no Google account is linked and a desktop client id is
                // configured.
                if (google.desktopClientId != null) ActionItem(
                    TgIcons.personAdd, "Привязать аккаунт Google (откроется браузер)",
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            // Re-read and null-checked inside the coroutine, because google is a
                            // delegated state property: the outer check does not smart-cast here,
                            // and the value may have changed since.
                            val clientId = google.desktopClientId
                            if (clientId != null) error = store.linkGoogleDesktop(clientId)
                            busy = false
                        }
                    },
                )
            }

        }

    }
}
