package mess.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.UserDto
import mess.ui.BigAvatar
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons

// Content blocks and handlers of MyProfile. Members used here and declared elsewhere in this file:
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

private fun pickAvatar(
    store: ChatStore,
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
) {
    // With no file, nothing runs and the busy and error states stay as they were.
    val file = pickImage() ?: return
    myProfileRun(scope, busyDelegate, errorDelegate) {
        store.uploadAvatar(file)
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
    myProfileRun(scope, busyDelegate, errorDelegate) { store.removeAvatar() }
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
        // A bio of only whitespace is sent as null rather than as the text; the name is sent as
        // typed.
        store.updateProfile(profileName(nameDelegate), bio = profileBio(bioDelegate).ifBlank { null })
    }
}

private fun signOutAction(
    busyDelegate: MutableState<Boolean>,
    store: ChatStore,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
) {
    // Ignores clicks while busy, so repeated clicks cannot queue several sign-outs.
    if (!isBusy(busyDelegate)) {
        myProfileRun(
            scope,
            busyDelegate,
            errorDelegate,
        ) { store.signOut() }
    }
}

private fun linkGoogleAction(
    busyDelegate: MutableState<Boolean>,
    store: ChatStore,
    googleDelegate: State<String?>,
    scope: CoroutineScope,
    errorDelegate: MutableState<String?>,
) {
    // Ignores clicks while another run is active, so a second link request cannot start before the
    // first finishes.
    if (!isBusy(busyDelegate)) {
        myProfileRun(scope, busyDelegate, errorDelegate) {
            // A null token returns from the lambda only, so the run still goes through
            // myProfileRun but nothing is linked.
            val idToken = googleDelegate.value ?: return@myProfileRun
            store.linkGoogle(idToken)
        }
    }
}
