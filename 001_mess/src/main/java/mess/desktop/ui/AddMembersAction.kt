/*
 * Suspending action that adds the chosen ids to this chat through the store, then clears the
 * selection and switches the adding flag off.
 */
package mess.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import mess.client.ChatStore
import mess.shared.ChatDto

class AddMembersAction(
    private val store: ChatStore,
    private val chat: ChatDto,
    private val chosen: SnapshotStateList<Long>,
    private val adding: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        store.addMembers(chat.id, chosen.toList())
        // Reached only if addMembers returns without throwing, so a failed call keeps the
        // selection.
        chosen.clear()
        adding.value = false
    }
}
