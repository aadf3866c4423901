/*
 * Builds the profile screen for one user. UserProfile watches the store's chat list and fetches
 * the server profile again whenever userId changes. It merges the two, taking each field from the
 * chat member first and from the profile second. It then hands ProfileBody the user's direct chat
 * and the media, files and links tabs. userProfilePills draws one centred header block: avatar,
 * presence, login, bio, and Message and Mute pills that run store calls on the screen's coroutine
 * scope.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.isMuted
import mess.client.lastSeenText
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.MemberDto
import mess.shared.ProfileDto
import mess.ui.LocalTg
import mess.ui.ProfileTab

// Profile of a single user: the member entry from the loaded chats is preferred,
// the profile fetched from the server fills in what is missing.
@Composable
internal fun UserProfile(api: MessApi, store: ChatStore, userId: Long, onOpenChat: (Long) -> Unit, initialTab: ProfileTab?) {
    val chats by store.chats.collectAsState()
    val scope = rememberCoroutineScope()
    // The state starts as null and fills in when the request returns. Any failure of api.profile
    // also leaves it null, so the screen falls back to member data alone.
    val profileState = produceState<ProfileDto?>(null, userId) { value = runCatching { api.profile(userId) }.getOrNull() }
    val profile by profileState
    // The direct chat is the first chat of type DIRECT whose member list contains userId. It is
    // null when no such chat is loaded yet.
    val direct = chats.firstOrNull { it.type == ChatType.DIRECT && it.members.any { m -> m.id == userId } }
    // Searches every chat's members, so if the user appears in several chats, the entry from the
    // earliest chat in the list is used.
    val member = chats.flatMap { it.members }.firstOrNull { it.id == userId }
    // Falls back to an empty string when neither the member nor the profile is known yet.
    val name = member?.displayName ?: profile?.displayName ?: ""
    val online = member?.online ?: profile?.online ?: false
    val lastSeen = member?.lastSeenAt ?: profile?.lastSeenAt
    ProfileBody(api, store, direct, listOf(ProfileTab.MEDIA, ProfileTab.FILES, ProfileTab.LINKS), initialTab) {
        // profileState is passed as a State rather than its value, so the items can read the
        // profile once the fetch completes.
        userProfileItems(name, online, lastSeen, member, direct, onOpenChat, scope, store, userId, profileState)
    }
}

// The same user drawn as one centred block with pill buttons.
private fun LazyListScope.userProfilePills(
    name: String, member: MemberDto?, profile: ProfileDto?, online: Boolean, lastSeen: Long?,
    direct: ChatDto?, scope: CoroutineScope, store: ChatStore, userId: Long, onOpenChat: (Long) -> Unit,
) {
    item {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            UserAvatar(name, userId, member?.avatarThumbId ?: profile?.avatarThumbId, store, size = 72.dp)
            Spacer(Modifier.height(10.dp))
            Text(name, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = M3.OnBg)
            Text(lastSeenText(online, lastSeen), fontSize = 13.sp,
                color = if (online) AccentQuiet else M3.OnMuted)
            if (member?.login != null) Text("@${member.login}", fontSize = 13.sp, color = M3.OnMuted)
            // Bio comes from the fetched profile, unlike name and avatar, which prefer the chat
            // member.
            val bio = profile?.bio
            if (!bio.isNullOrBlank()) Text(bio, fontSize = 12.sp, color = M3.OnMuted,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pill(Icons.Rounded.Chat, "Message") {
                    scope.launch {
                        // Reuses the loaded direct chat; otherwise it asks the store to start one.
                        // If that fails, id stays null and no chat is opened.
                        val id = direct?.id ?: runCatching { store.startDirect(userId).id }.getOrNull()
                        if (id != null) onOpenChat(id)
                    }
                }
                if (direct != null) {
                    val muted = direct.isMuted
                    // The icon and label show the action the tap will take, so a muted chat offers
                    // Unmute.
                    pill(if (muted) Icons.Rounded.Notifications else Icons.Rounded.NotificationsOff,
                        if (muted) "Unmute" else "Mute") {
                        // Passing 0 unmutes; otherwise the chat is muted for MUTE_HOURS, 24 × 365
                        // = 8760 hours. A failed mute is swallowed, but a refresh is still
                        // requested so isMuted reflects the store's next update.
                        scope.launch { runCatching { store.mute(direct.id, if (muted) 0 else MUTE_HOURS) }; store.requestRefresh() }
                    }
                }
            }
        }
    }
}

/** Colours of the pill form. */
private object M3 {
    /**
     * The getters are composable and read LocalTg on each access, so the colours follow the
     * current theme.
     */
    val OnBg @Composable get() = LocalTg.current.panelText
    val OnMuted @Composable get() = LocalTg.current.secondaryText
}

private val AccentQuiet @Composable get() = LocalTg.current.accent

/** How long the pill form mutes a chat. */
private const val MUTE_HOURS = 24 * 365

/**
 * The icon has no content description; the label text beside it names the action.
 */
@Composable
private fun pill(icon: ImageVector, label: String, onClick: () -> Unit) =
    OutlinedButton(onClick) { Icon(icon, null, Modifier.padding(end = 6.dp)); Text(label) }
