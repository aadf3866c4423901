/*
 * Renames chat's group to the text in titleState, trimmed; the state is read when invoked, not
 * when constructed.
 */
package mess.desktop.ui

import androidx.compose.runtime.MutableState

import mess.client.ChatStore
import mess.shared.ChatDto

internal class RenameGroup(
    private val store: ChatStore,
    private val chat: ChatDto,
    private val titleState: MutableState<String>,
) {
    suspend operator fun invoke() = store.renameGroup(chat.id, titleState.value.trim())
}
