/*
 * Draws one row of a group's member list in a lazy list, looking the member up by index and
 * handing its data to MemberItem. The signed-in user is found by comparing ids with store.me, gets
 * a suffix on the title and a fixed subtitle, and is always shown online. The row's menu is a
 * RemoveMemberButton that receives canManage, scope, chat, errorState and colors.
 */
package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import mess.client.ChatStore
import mess.client.lastSeenText
import mess.shared.ChatDto
import mess.shared.MemberDto
import mess.ui.MemberItem
import mess.ui.TgColors

internal class GroupMemberItem(
    private val items: List<MemberDto>,
    private val store: ChatStore,
    private val onOpenTarget: (ProfileTarget) -> Unit,
    private val canManage: Boolean,
    private val scope: CoroutineScope,
    private val chat: ChatDto,
    private val errorState: MutableState<String?>,
    private val tg: TgColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val m = items[index]
        MemberItem(
            title = m.displayName + if (m.id == store.me.id) " (вы)" else "",
            subtitle = if (m.id == store.me.id) "в сети" else lastSeenText(m.online, m.lastSeenAt),
            online = m.online || m.id == store.me.id,
            role = m.role,
            label = { MemberAvatarContent(m, store)() },
            actions = remember(m, store, onOpenTarget) {
                // The same instance is kept across recompositions and rebuilt only when the
                // member, store or callback changes.
                OpenMemberProfile(m, store, onOpenTarget)
            },
            menuContent = { RemoveMemberButton(
                canManage = canManage,
                member = m,
                store = store,
                scope = scope,
                chat = chat,
                error = errorState,
                tg = tg,
            ) },
        )
    }
}
