/*
 * Builds the current user's profile rows in Compose and the click handlers behind them.
 * myProfileItem reads the user, name, bio, busy, error and Google config states it is handed. It
 * lays out the avatar header and avatar buttons, the name and bio editors with a save button and
 * error text, then the login and Google rows. Every action is handed to myProfileRun with the same
 * scope, busyState and errorState, so all of them share one busy flag and one error slot. Typing
 * only goes through setProfileName and setProfileBio; saving is a separate button that runs
 * saveProfile.
 */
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
//   private fun myProfileUser(meState: State<UserDto>): UserDto
//   private fun profileName(nameState: MutableState<String>): String
//   private fun setProfileName(nameState: MutableState<String>, value: String)
//   private fun profileBio(bioState: MutableState<String>): String
//   private fun setProfileBio(bioState: MutableState<String>, value: String)
//   private fun isBusy(busyState: MutableState<Boolean>): Boolean
//   private fun myProfileRun(scope: CoroutineScope, busyState: MutableState<Boolean>, errorState: MutableState<String?>, block: suspend () -> Unit)
//   private fun onAvatarPick(store: ChatStore, scope: CoroutineScope, busyState: MutableState<Boolean>, errorState: MutableState<String?>)

/** Large avatar of the current user; clicking it runs [onAvatarPick]. */
@Composable
private fun AvatarSection(
    store: ChatStore,
    scope: CoroutineScope,
    meState: State<UserDto>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val me = myProfileUser(meState)
    val avatar = thumbnailBitmap(store, me.avatarThumbId)
    BigAvatar(
        me.displayName,
        me.id,
        avatar,
        110.dp,
        onClick = {
            onAvatarPick(store, scope, busyState, errorState)
        },
    )
}

private fun onAvatarPick(
    store: ChatStore,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // A null from pickImage returns before myProfileRun is called, so picking nothing leaves busy
    // and error untouched.
    val file = pickImage() ?: return
    myProfileRun(scope, busyState, errorState) {
        // SetProfileAvatar(store, file) builds a value and the trailing () invokes it, so the
        // upload itself happens inside the myProfileRun block.
        SetProfileAvatar(store, file)()
    }
}

/** "Select photo" before an avatar exists, "Change photo" after. */
@Composable
private fun RowScope.ChangePhotoLabel(tg: TgColors, meState: State<UserDto>) {
    TgIcon(TgIcons.Camera, tint = tg.accent, size = 18.dp)
    // The label depends on avatarId, not on the thumbnail id. The leading spaces keep the text
    // apart from the camera icon.
    Text(if (myProfileUser(meState).avatarId == null) "  Выбрать фото" else "  Сменить фото", color = tg.accent)
}

private fun removeAvatarAction(
    store: ChatStore,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // RemoveAvatar(store) is built and invoked in the same way as SetProfileAvatar, inside the
    // block.
    myProfileRun(scope, busyState, errorState) { RemoveAvatar(store)() }
}

private fun onNameChange(nameState: MutableState<String>, it: String) {
    // Input is cut to its first 64 characters, so pasting 70 characters keeps 64 and drops the
    // rest.
    setProfileName(nameState, it.take(64))
}

private fun onBioChange(bioState: MutableState<String>, it: String) {
    // The cap of 200 matches the denominator shown by bioCounter.
    setProfileBio(bioState, it.take(200))
}

/** Live bio character counter, e.g. “42/200”. */
@Composable
private fun bioCounter(bioState: MutableState<String>) {
    // The count is the raw length, spaces included. When edits come through onBioChange it tops
    // out at 200, so "200/200" is the highest value shown.
    Text("${profileBio(bioState).length}/200")
}

private fun saveProfileAction(
    store: ChatStore,
    nameState: MutableState<String>,
    bioState: MutableState<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // The state objects themselves are passed to saveProfile, not the strings read at click time.
    myProfileRun(scope, busyState, errorState) {
        saveProfile(store, nameState, bioState)
    }
}

internal fun signOutAction(
    busyState: MutableState<Boolean>,
    onLogout: () -> Unit,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
) {
    // While busy, the call is skipped entirely, so repeated clicks during a running action do
    // nothing.
    if (!isBusy(busyState)) {
        myProfileRun(
            scope,
            busyState,
            errorState,
        ) { onLogout() }
    }
}

private fun linkGoogleAction(
    busyState: MutableState<Boolean>,
    store: ChatStore,
    googleState: State<GoogleConfigDto>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
) {
    // This is the same busy guard as sign-out, so a second link attempt cannot start while one is
    // running.
    if (!isBusy(busyState)) {
        myProfileRun(scope, busyState, errorState) { linkGoogleAccount(store, googleState) }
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
    // Delegated reads register these states with Compose, so a change to any of them recomposes
    // this block.
    val me by meState
    val name by nameState
    val bio by bioState
    val busy by busyState
    val error by errorState
    val google by googleState
        // The header shows displayName from the stored user, not the edited name, so it changes
        // only after the user object itself changes.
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
            // This button starts SetProfileAvatarFromMenu inline instead of going through
            // onAvatarPick, which uses SetProfileAvatar. Both skip the run when no file is picked.
            TextButton(
                onClick = { pickImage()?.let { file -> myProfileRun(scope, busyState, errorState) { SetProfileAvatarFromMenu(store, file)() } } },
                enabled = !busy,
            ) {
                Icon(TgIcons.photo, null, Modifier.size(18.dp), tint = tg.accent)
                Spacer(Modifier.width(8.dp))
                Text(if (me.avatarId == null) "Добавить аватар" else "Сменить аватар")
            }
            // The remove button exists only while an avatar is set. Because me is a delegated
            // read, it appears or disappears when meState changes.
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
            // singleLine keeps the name on one row. The 64-character limit lives in onNameChange,
            // not in the field.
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
            // Save is enabled only when not busy, when the name is not blank, and when the trimmed
            // name or bio differs from the stored value. For example, name "Ann " against
            // displayName "Ann" with an unchanged bio stays disabled.
            Button(
                onClick = { saveProfileAction(store, nameState, bioState, scope, busyState, errorState) },
                enabled = !busy && name.isNotBlank() &&
                    (name.trim() != me.displayName || bio.trim() != me.bio),
            ) { Text("Сохранить") }
            // The error text appears only while errorState is non-null, in red.
            error?.let { Text(it, color = Color(0xFFE53935)) }
        }

        ProfileGap()
        // The login is shown with an "@" prefix.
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
            // The let block ends in Unit, so this branch runs only when googleEmail is null. The
            // link row also needs desktopClientId, so with neither set no Google row is shown.
            if (google.desktopClientId != null) ActionItem(
                TgIcons.personAdd, "Привязать аккаунт Google (откроется браузер)",
                onClick = { linkGoogleAction(busyState, store, googleState, scope, errorState) },
            )
        }
}
