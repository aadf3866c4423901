/*
 * Thin read and write functions over the Compose state holders behind the desktop profile screens:
 * name, bio, current user, error text, busy flag, Google config, group title, member-adding flag,
 * contacts and selected tab. Each getter returns the holder's current value and each setter
 * assigns it, so reads made during composition subscribe to recomposition and writes trigger it.
 * myProfileRun ties the busy flag and the error state to a suspend block started through attempt.
 * A shared close icon for profile dialogs ends the file.
 */
package mess.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.shared.ChatDto
import mess.shared.ContactDto
import mess.shared.GoogleConfigDto
import mess.shared.ProfileDto
import mess.shared.UserDto
import mess.ui.ProfileTab
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons

internal fun profileBio(bio: MutableState<String>): String = bio.value

internal fun setProfileBio(bio: MutableState<String>, value: String) {
    bio.value = value
}

internal fun profileName(name: MutableState<String>): String = name.value

internal fun setProfileName(name: MutableState<String>, value: String) {
    name.value = value
}

internal fun myProfileUser(me: State<UserDto>): UserDto = me.value

private fun myProfileError(error: MutableState<String?>): String? = error.value

internal fun setMyProfileError(error: MutableState<String?>, value: String?) {
    error.value = value
}

internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setMyProfileBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun myProfileGoogle(google: State<GoogleConfigDto?>): GoogleConfigDto? = google.value

// Marks the profile busy, runs the block through attempt and clears the flag when the block ends.
internal fun myProfileRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // Set on the calling thread before attempt is called, so the busy flag is already true before
    // the coroutine body starts.
    busy.value = true
    // Any error message attempt reports is written into the same error state that
    // setMyProfileError updates.
    attempt(scope, { setMyProfileError(error, it) }) {
        try {
            block()
        } finally {
            // Running in finally clears the flag whether block returns or throws, so a failure
            // passed to the error handler does not leave the profile stuck busy.
            busy.value = false
        }
    }
}

// ── Профилей пользователей и групп ─────────────────────────────────

private fun userProfileChats(chats: State<List<ChatDto>>): List<ChatDto> = chats.value

private fun userProfileProfile(profile: State<ProfileDto?>): ProfileDto? = profile.value

private fun groupProfileChats(chats: State<List<ChatDto>>): List<ChatDto> = chats.value

private fun groupProfileError(error: MutableState<String?>): String? = error.value

private fun setGroupProfileError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun groupProfileTitle(title: MutableState<String?>): String? = title.value

private fun setGroupProfileTitle(title: MutableState<String?>, value: String?) {
    title.value = value
}

private fun groupProfileAdding(adding: MutableState<Boolean>): Boolean = adding.value

private fun setGroupProfileAdding(adding: MutableState<Boolean>, value: Boolean) {
    adding.value = value
}

private fun groupProfileContacts(contacts: MutableState<List<ContactDto>>): List<ContactDto> = contacts.value

private fun setGroupProfileContacts(contacts: MutableState<List<ContactDto>>, value: List<ContactDto>) {
    contacts.value = value
}

// ── Общий каркас вкладок профиля ───────────────────────────────────

internal fun selectedTab(tab: MutableState<ProfileTab>): ProfileTab = tab.value

/**
 * Readers of selectedTab recompose after this write, which is how the profile tab bar switches
 * content.
 */
internal fun selectTab(tab: MutableState<ProfileTab>, value: ProfileTab) {
    tab.value = value
}

private fun profileBodyNearEnd(nearEnd: State<Boolean>): Boolean = nearEnd.value

/**
 * A 22 dp close glyph tinted with secondaryText, with "Закрыть" as its accessibility description.
 */
@Composable
private fun profileDialogCloseIcon(tg: TgColors) =
    TgIcon(TgIcons.close, tint = tg.secondaryText, size = 22.dp, contentDescription = "Закрыть")
