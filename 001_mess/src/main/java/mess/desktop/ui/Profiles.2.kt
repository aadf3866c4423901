package mess.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.shared.MemberDto
import mess.shared.MemberRole
import mess.ui.LocalTg
import mess.ui.ProfileTab

// Group profile screen: collects the chat, its members and the profile state,
// then lays out the profile body.
// Members used here, declared elsewhere in this file:
//   private fun LazyListScope.groupMembersSection(canManage: Boolean, chat: ChatDto, scope: CoroutineScope, api: MessApi, adding: MutableState<Boolean>, error: MutableState<String?>, contacts: MutableState<List<MemberDto>>, chosen: SnapshotStateList<Long>, store: ChatStore, onOpenTarget: (ProfileTarget) -> Unit, tg: TgColors, onLeft: () -> Unit)
//   private fun LazyListScope.groupHeaderSection(chat: ChatDto, store: ChatStore, online: Int, canManage: Boolean, tg: TgColors, scope: CoroutineScope, error: MutableState<String?>, title: MutableState<String>)
//   private fun ProfileBody(api: MessApi, store: ChatStore, chat: ChatDto, tabs: List<ProfileTab>, initialTab: ProfileTab, membersContent: LazyListScope.() -> Unit, headerContent: LazyListScope.() -> Unit)

@Composable
private fun GroupProfile(
    api: MessApi,
    store: ChatStore,
    chatId: Long,
    onOpenTarget: (ProfileTarget) -> Unit,
    onLeft: () -> Unit,
    initialTab: ProfileTab,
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
    val contacts = remember { mutableStateOf(emptyList<MemberDto>()) }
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
