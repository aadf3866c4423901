/*
 * Composable that shows a close icon button for removing a member from a group chat. The button
 * appears only when canManage holds and the member is neither the current user nor the owner.
 */
package mess.desktop.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import mess.client.ChatStore
import mess.shared.ChatDto
import mess.shared.MemberDto
import mess.shared.MemberRole
import mess.ui.TgColors
import mess.ui.TgIcon
import mess.ui.TgIcons

@Composable
fun RemoveMemberButton(
    canManage: Boolean,
    member: MemberDto,
    store: ChatStore,
    scope: CoroutineScope,
    chat: ChatDto,
    error: MutableState<String?>,
    tg: TgColors,
) {
    // Neither yourself nor the group owner can be removed
    if (canManage && member.id != store.me.id && member.role != MemberRole.OWNER) {
        // Keyed on scope, store, chat and member, so recomposition keeps the same lambda until one
        // of them changes. The click runs the removal through attempt, whose callback writes into
        // error.
        val onRemove: () -> Unit = remember(scope, store, chat, member) {
            {
                attempt(scope, { error.value = it }) { store.removeMember(chat.id, member.id) }
            }
        }
        IconButton(
            onClick = onRemove,
        ) { TgIcon(TgIcons.close, tg.secondaryText, 18.dp, contentDescription = "Удалить из группы") }
    }
}
