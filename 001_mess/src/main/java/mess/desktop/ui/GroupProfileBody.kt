/*
 * Fills the group profile's lazy list from state owned by the caller: the adding toggle, the
 * loaded contacts, the picked ids in chosen and the error text. Managers can open a picker, which
 * loads contacts, then send the picked ids to the store. Every viewer gets the sorted member list
 * and a leave action. Each network step runs through attempt with a callback that writes into
 * error.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.shared.ChatDto
import mess.shared.ContactDto
import mess.shared.MemberDto
import mess.shared.MemberRole
import mess.ui.ActionItem
import mess.ui.ProfileGap
import mess.ui.TgColors
import mess.ui.TgIcons

// Content of the group profile's lazy list: adding members, the member list and leaving the group.
private fun LazyListScope.groupProfileBody(
    canManage: Boolean,
    chat: ChatDto,
    tg: TgColors,
    store: ChatStore,
    scope: CoroutineScope,
    adding: MutableState<Boolean>,
    error: MutableState<String?>,
    contacts: MutableState<List<ContactDto>>,
    chosen: SnapshotStateList<Long>,
    api: MessApi,
    onOpenTarget: (Long) -> Unit,
    onBack: () -> Unit,
) {
    // Добавлять участников может только тот, кто управляет группой.
    if (canManage) {
        item {
            ActionItem(TgIcons.personAdd, "Добавить участников", onClick = {
                adding.value = !adding.value
                if (adding.value) {
                    // Contacts are fetched each time the picker opens, and not when it closes.
                    attempt(scope, { error.value = it }) { contacts.value = api.contacts() }
                }
            })
            if (adding.value) {
                Column(Modifier.padding(horizontal = 20.dp)) {
                    // Только контакты, которых ещё нет в группе.
                    val pickable = contacts.value.filter { c -> chat.members.none { it.id == c.id } }
                    // Members and contacts are matched by id: members 1 and 2 with contacts 2 and
                    // 3 leave only contact 3 pickable.
                    ContactPicker(pickable, chosen)
                    Button(
                        onClick = {
                            attempt(scope, { error.value = it }) {
                                // toList hands the store a copy, so clearing chosen on the next
                                // line cannot change what was sent.
                                store.addMembers(chat.id, chosen.toList())
                                // These run only after addMembers returns, so if it throws, the
                                // selection and the open picker stay.
                                chosen.clear()
                                adding.value = false
                            }
                        },
                        enabled = chosen.isNotEmpty(),
                    ) { Text("Добавить") }
                }
            }
        }
    }

    // Сначала администраторы, затем по имени.
    items(
        items = chat.members.sortedWith(compareByDescending<MemberDto> { it.role == MemberRole.ADMIN }.thenBy { it.displayName.lowercase() }),
        key = { "m${it.id}" },
    ) { target ->
        ActionItem(
            TgIcons.AccountCircle,
            target.displayName,
            onClick = { onOpenTarget(target.id) },
        )
    }

    item {
        ProfileGap()
        // Leaving is offered to every viewer, whatever canManage is.
        ActionItem(TgIcons.Logout, "Покинуть группу", Color(0xFFE53935), onClick = {
            attempt(scope, { error.value = it }) {
                store.leave(chat.id)
                // Navigation back happens only once leave has returned without throwing.
                onBack()
            }
        })
    }
}
