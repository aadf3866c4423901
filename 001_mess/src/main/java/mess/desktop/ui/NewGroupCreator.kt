/*
 * Creates a group chat from the chosen member ids and the current title, then hands the new chat's
 * id to the callback.
 */
package mess.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import mess.client.ChatStore

internal suspend fun createNewGroup(
    onCreated: (Long) -> Unit,
    store: ChatStore,
    chosen: SnapshotStateList<Long>,
    title: MutableState<String>,
) {
    // toList() passes a copy of the chosen ids; onCreated runs only if createGroup returns without
    // throwing.
    val chat = store.createGroup(
        title.value,
        chosen.toList(),
    )
    onCreated(chat.id)
}
