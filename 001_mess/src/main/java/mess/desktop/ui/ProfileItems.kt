/*
 * Builds the lazy-list rows for profile screens: one item for the user's own profile and one for
 * another user's profile. The other-user row shows a large avatar, a last-seen header, an optional
 * bio, the login and a button to write a message. The remaining helpers toggle the contact panel
 * for adding to a group and start a direct chat from a profile.
 */
package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.lastSeenText
import mess.shared.ChatDto
import mess.shared.ContactDto
import mess.shared.GoogleConfigDto
import mess.shared.UserDto
import mess.shared.MemberDto
import mess.shared.ProfileDto
import mess.ui.ActionItem
import mess.ui.BigAvatar
import mess.ui.InfoItem
import mess.ui.ProfileGap
import mess.ui.ProfileHeader
import mess.ui.TgColors
import mess.ui.TgIcons

/**
 * Wraps the own-profile content in a single list item and passes every state holder through
 * unchanged.
 */
internal fun LazyListScope.myProfileItems(
    scope: CoroutineScope,
    store: ChatStore,
    google: State<GoogleConfigDto>,
    me: State<UserDto>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    tg: TgColors,
    name: MutableState<String>,
    bio: MutableState<String>
) = item { myProfileItem(scope, store, google, me, busy, error, tg, name, bio) }

// The member's own thumbnail wins over the one from the loaded profile.
@Composable
private fun userProfileAvatar(name: String, userId: Long, store: ChatStore, member: MemberDto?, profileState: State<ProfileDto?>) {
    // Reading profileState.value during composition makes this recompose once the profile loads,
    // so the fallback thumbnail can appear later.
    val thumb = thumbnailBitmap(store, member?.avatarThumbId ?: profileState.value?.avatarThumbId)
    BigAvatar(name, userId, thumb, 110.dp)
}

@Composable
private fun userProfileBody(
    name: String,
    online: Boolean,
    lastSeen: Long?,
    member: MemberDto?,
    direct: ChatDto?,
    onOpenChat: (Long) -> Unit,
    scope: CoroutineScope,
    store: ChatStore,
    userId: Long,
    profileState: State<ProfileDto?>
) {
    // The header's status text comes from lastSeenText with the online flag and the last-seen
    // time.
    ProfileHeader(name, lastSeenText(online, lastSeen), online, false, avatar = {
        userProfileAvatar(name, userId, store, member, profileState)
    })
    ProfileGap()
    // The bio row appears only for a loaded, non-blank bio, so a bio of "  " shows nothing.
    profileState.value?.bio?.takeIf { it.isNotBlank() }?.let { InfoItem(it, "О себе", TgIcons.info) }
    // The login from the member is used first, then the one from the profile; if neither exists,
    // the row shows only "@".
    InfoItem("@${member?.login ?: profileState.value?.login.orEmpty()}", "Имя пользователя", TgIcons.person)
    // Opens the existing direct chat, otherwise starts one in the background.
    ActionItem(TgIcons.chat, "Написать сообщение", onClick = remember(direct, onOpenChat, scope, store, userId) {
        {
            // The remember keys rebuild this click handler whenever the direct chat or any other
            // captured value changes.
            if (direct != null) onOpenChat(direct.id)
            else scope.launch { openChatFromProfile(store, userId, onOpenChat) }
        }
    })
    ProfileGap()
}

internal fun LazyListScope.userProfileItems(
    name: String,
    online: Boolean,
    lastSeen: Long?,
    member: MemberDto?,
    direct: ChatDto?,
    onOpenChat: (Long) -> Unit,
    scope: CoroutineScope,
    store: ChatStore,
    userId: Long,
    profileState: State<ProfileDto?>
) = item {
    userProfileBody(name, online, lastSeen, member, direct, onOpenChat, scope, store, userId, profileState)
}

// Opens or closes the add-to-group panel; opening it fetches contacts, failures go to error.
internal fun toggleAddContacts(
    scope: CoroutineScope,
    adding: MutableState<Boolean>,
    error: MutableState<String?>,
    api: MessApi,
    contacts: MutableState<List<ContactDto>>
) {
    // The flag flips first, so contacts load only when the panel opens; closing it leaves the
    // loaded list as it is.
    adding.value = !adding.value
    if (adding.value) {
        // Any error message from the load is written into error.
        attempt(scope, { error.value = it }) { LoadContacts(api, contacts)() }
    }
}

/** Starts the direct chat with [userId] and opens it; a failed start opens nothing. */
private suspend fun openChatFromProfile(store: ChatStore, userId: Long, onOpenChat: (Long) -> Unit) {
    // A failed start is caught here, so error is not set.
    runCatching { store.startDirect(userId) }.onSuccess { onOpenChat(it.id) }
}

/**
 * Builds a callback that writes each message into the given non-null error state.
 */
private fun groupProfileErrorSetter(error: MutableState<String>): (String) -> Unit = { error.value = it }
