package mess.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.shared.GoogleConfigDto
import mess.shared.UserDto
import mess.ui.ActionItem
import mess.ui.BigAvatar
import mess.ui.InfoItem
import mess.ui.ProfileGap
import mess.ui.ProfileHeader
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons

// Content blocks and handlers of MyProfile. Members used here and declared in the other profile files:
//   private fun pickImage(): File?
//   private fun myProfileUser(meDelegate: State<UserDto>): UserDto
//   private fun profileName(nameDelegate: MutableState<String>): String
//   private fun setProfileName(nameDelegate: MutableState<String>, value: String)
//   private fun profileBio(bioDelegate: MutableState<String>): String
//   private fun setProfileBio(bioDelegate: MutableState<String>, value: String)
//   private fun isBusy(busyDelegate: MutableState<Boolean>): Boolean
//   private fun myProfileRun(scope: CoroutineScope, busyDelegate: MutableState<Boolean>, errorDelegate: MutableState<String?>, block: suspend () -> Unit)
//   private fun onAvatarPick(store: ChatStore, scope: CoroutineScope, busyDelegate: MutableState<Boolean>, errorDelegate: MutableState<String?>)

/** Large avatar of the current user; clicking it runs [onAvatarPick]. */
@Composable
private fun AvatarSection(
    store: ChatStore,
    scope: CoroutineScope,
    meDelegate: State<UserDto>,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    val me = myProfileUser(meDelegate)
    val avatar = thumbnailBitmap(store, me.avatarThumbId)
    BigAvatar(
        me.displayName,
        me.id,
        avatar,
        110.dp,
        onClick = {
            onAvatarPick(store, scope, busyDelegate, errorDelegate)
        },
    )
}

private fun onAvatarPick(
    store: ChatStore,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    // With no file, nothing runs and the busy and error states stay as they were.
    val file = pickImage() ?: return
    myProfileRun(scope, busyDelegate, errorDelegate) {
        SetProfileAvatar(store, file)()
    }
}

/** "Select photo" before an avatar exists, "Change photo" after. */
@Composable
private fun RowScope.ChangePhotoLabel(tg: TgColors, meDelegate: State<UserDto>) {
    TgIcon(TgIcons.Camera, tint = tg.accent, size = 18.dp)
    // The label follows avatarId, while the avatar image is loaded from avatarThumbId.
    Text(if (myProfileUser(meDelegate).avatarId == null) "  Выбрать фото" else "  Сменить фото", color = tg.accent)
}

private fun removeAvatarAction(
    store: ChatStore,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    myProfileRun(scope, busyDelegate, errorDelegate) { RemoveAvatar(store)() }
}

private fun onNameChange(nameDelegate: MutableState<String>, it: String) {
    // Pasted text longer than 64 characters is truncated to the first 64.
    setProfileName(nameDelegate, it.take(64))
}

private fun onBioChange(bioDelegate: MutableState<String>, it: String) {
    // Input past 200 characters is cut off, not rejected; the limit must match the one shown by
    // bioCounter.
    setProfileBio(bioDelegate, it.take(200))
}

/** Live bio character counter, e.g. “42/200”. */
@Composable
private fun bioCounter(bioDelegate: MutableState<String>) {
    Text("${profileBio(bioDelegate).length}/200")
}

private fun saveProfileAction(
    store: ChatStore,
    nameDelegate: MutableState<String>,
    bioDelegate: MutableState<String>,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    myProfileRun(scope, busyDelegate, errorDelegate) {
        saveProfile(store, nameDelegate, bioDelegate)
    }
}

internal fun signOutAction(
    busyDelegate: MutableState<Boolean>,
    onLogout: () -> Unit,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
) {
    // Ignores clicks while busy, so repeated clicks cannot queue several sign-outs.
    if (!isBusy(busyDelegate)) {
        myProfileRun(
            scope,
            busyDelegate,
            errorDelegate,
        ) { onLogout() }
    }
}

private fun linkGoogleAction(
    busyDelegate: MutableState<Boolean>,
    store: ChatStore,
    googleDelegate: State<GoogleConfigDto>,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
) {
    // Ignores clicks while another run is active, so a second link request cannot start before the
    // first finishes.
    if (!isBusy(busyDelegate)) {
        myProfileRun(scope, busyDelegate, errorDelegate) { linkGoogleAccount(store, googleDelegate) }
    }
}

/** The rows of [MyProfile]; the states are its own. */
@Composable
internal fun myProfileItem(
    scope: CoroutineScope,
    store: ChatStore,
    googleState: State<GoogleConfigDto>,
    meState: State<UserDto>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    tg: TgColors,
    nameState: MutableState<String>,
    bioState: MutableState<String>,
) {
    val me by meState
    val name by nameState
    val bio by bioState
    val busy by busyState
    val error by errorState
    val google by googleState
        ProfileHeader(me.displayName, "в сети", true, false, {
            // аватар в шапке: по нажатию выбирается новый
            AvatarSection(store, scope, meState, busyState, errorState)
        })

        // кнопки аватара: загрузить и (если он есть) удалить
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = { pickImage()?.let { file -> myProfileRun(scope, busyState, errorState) { SetProfileAvatarFromMenu(store, file)() } } },
                enabled = !busy,
            ) {
                Icon(TgIcons.photo, null, Modifier.size(18.dp), tint = tg.accent)
                Spacer(Modifier.width(8.dp))
                Text(if (me.avatarId == null) "Добавить аватар" else "Сменить аватар")
            }
            if (me.avatarId != null) {
                TextButton(
                    onClick = { removeAvatarAction(store, scope, busyState, errorState) },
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
                value = name, onValueChange = { onNameChange(nameState, it) },
                label = { Text("Имя") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = bio, onValueChange = { onBioChange(bioState, it) },
                label = { Text("О себе") }, modifier = Modifier.fillMaxWidth(),
                supportingText = { bioCounter(bioState) },
                maxLines = 4,
            )
            Button(
                onClick = { saveProfileAction(store, nameState, bioState, scope, busyState, errorState) },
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
                    onClick = { myProfileRun(scope, busyState, errorState) { unlinkGoogle(store) } },
                )
            }
        } ?: run {
            // Offered only when no Google account is linked and a desktop client id is
            // configured.
            if (google.desktopClientId != null) ActionItem(
                TgIcons.personAdd, "Привязать аккаунт Google (откроется браузер)",
                onClick = { linkGoogleAction(busyState, store, googleState, scope, errorState) },
            )
        }
}
