package mess.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.shared.ChatDto
import mess.shared.ContactDto
import mess.shared.MemberRole
import mess.ui.ActionItem
import mess.ui.LocalTg
import mess.ui.ProfileGap
import mess.ui.ProfileTab
import mess.ui.TgColors
import mess.ui.TgIcons

// Group profile screen: collects the chat, its members and the profile state,
// then lays out the profile body.
// Members used here, declared in this file and the other profile files:
//   private fun LazyListScope.groupMembersSection(canManage: Boolean, chat: ChatDto, scope: CoroutineScope, api: MessApi, adding: MutableState<Boolean>, error: MutableState<String?>, contacts: MutableState<List<ContactDto>>, chosen: SnapshotStateList<Long>, store: ChatStore, onOpenTarget: (ProfileTarget) -> Unit, tg: TgColors, onLeft: () -> Unit)
//   internal fun LazyListScope.groupHeaderSection(chat: ChatDto, store: ChatStore, online: Int, canManage: Boolean, tg: TgColors, scope: CoroutineScope, error: MutableState<String?>, title: MutableState<String>)
//   internal fun ProfileBody(api: MessApi, store: ChatStore, chat: ChatDto, tabs: List<ProfileTab>, initialTab: ProfileTab, membersContent: LazyListScope.() -> Unit, headerContent: LazyListScope.() -> Unit)

@Composable
internal fun GroupProfile(
    api: MessApi,
    store: ChatStore,
    chatId: Long,
    onOpenTarget: (ProfileTarget) -> Unit,
    onLeft: () -> Unit,
    initialTab: ProfileTab?,
) {
    val tg = LocalTg.current
    val chats by store.chats.collectAsState()
    // The chat may have disappeared from the store (e.g. after leaving it); draw nothing then.
    val chat = chats.firstOrNull { it.id == chatId } ?: return
    // Tied to this composition, so work launched from either section is cancelled when the profile
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // One error slot shared by the header and members sections, so either can report a failure
    // here.
    val error = remember { mutableStateOf<String?>(null) }
    // Reset the editable title whenever the chat's title changes.
    val title = remember(chat.title) { mutableStateOf(chat.title ?: "") }
    val adding = remember { mutableStateOf(false) }
    val contacts = remember { mutableStateOf(emptyList<ContactDto>()) }
    val chosen = remember { mutableStateListOf<Long>() }
    // Null when the current user is absent from the member list, which also denies managing below.
    val myRole = chat.members.firstOrNull { it.id == store.me.id }?.role
    // Anyone above a plain member may manage the group.
    val canManage = myRole != null && myRole != MemberRole.MEMBER
    // Counts only other members, so a group where just the current user is online shows zero.
    val online = chat.members.count { it.online && it.id != store.me.id }
    ProfileBody(
        api,
        store,
        chat,
        listOf(ProfileTab.MEMBERS, ProfileTab.MEDIA, ProfileTab.FILES, ProfileTab.LINKS),
        initialTab,
        {
            // Both sections run inside the list scope ProfileBody provides, not here.
            groupMembersSection(
                canManage, chat, scope, api, adding, error, contacts, chosen, store, onOpenTarget, tg, onLeft,
            )
        },
        {
            groupHeaderSection(chat, store, online, canManage, tg, scope, error, title)
        },
    )
}

private fun LazyListScope.groupMembersSection(
    canManage: Boolean,
    chat: ChatDto,
    scope: CoroutineScope,
    api: MessApi,
    adding: MutableState<Boolean>,
    error: MutableState<String?>,
    contacts: MutableState<List<ContactDto>>,
    chosen: SnapshotStateList<Long>,
    store: ChatStore,
    onOpenTarget: (ProfileTarget) -> Unit,
    tg: TgColors,
    onLeft: () -> Unit,
) {
    // Only those who manage the group add members, and only contacts not yet in it.
    if (canManage) item {
        ActionItem(TgIcons.personAdd, "Добавить участников", onClick = { toggleAddContacts(scope, adding, error, api, contacts) })
        if (adding.value) {
            Column(Modifier.padding(horizontal = 20.dp)) {
                ContactPicker(contacts.value.filter { c -> chat.members.none { it.id == c.id } }, chosen)
                Button(
                    onClick = { attempt(scope, { error.value = it }) { AddMembersAction(store, chat, chosen, adding)() } },
                    enabled = chosen.isNotEmpty(),
                ) { Text("Добавить") }
            }
        }
    }
    val members = chat.members.sortedWith(ThenByDisplayNameComparator(OnlineFirstComparator()))
    val memberItem = GroupMemberItem(members, store, onOpenTarget, canManage, scope, chat, error, tg)
    items(members.size, key = { "m${members[it].id}" }) { memberItem(this, it) }
    item {
        ProfileGap()
        ActionItem(TgIcons.Logout, "Покинуть группу", Color(0xFFE53935), onClick = {
            attempt(scope, { error.value = it }) { LeaveChatAction(store, chat, onLeft)() }
        })
    }
}
