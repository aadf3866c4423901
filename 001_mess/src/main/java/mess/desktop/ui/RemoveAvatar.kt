/*
 * Wraps store.removeAvatar as a suspend callable, so it must run inside a coroutine.
 */
package mess.desktop.ui

import mess.client.ChatStore

internal class RemoveAvatar(private val store: ChatStore) {
    suspend operator fun invoke() = store.removeAvatar()
}
