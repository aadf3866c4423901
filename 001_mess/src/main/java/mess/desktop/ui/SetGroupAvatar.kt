/*
 * Uploads file as the avatar of chat's group, wrapping it in a new FileUploadSource on each
 * invoke.
 */
package mess.desktop.ui

import java.io.File

import mess.client.ChatStore
import mess.desktop.FileUploadSource
import mess.shared.ChatDto

internal class SetGroupAvatar(
    private val store: ChatStore,
    private val chat: ChatDto,
    private val file: File,
) {
    suspend operator fun invoke() = store.setGroupAvatar(chat.id, FileUploadSource(file))
}
