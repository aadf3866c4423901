/*
 * Same steps as SetProfileAvatar: file becomes a FileUploadSource passed to store.setAvatar.
 */
package mess.desktop.ui

import java.io.File

import mess.client.ChatStore
import mess.desktop.FileUploadSource

internal class SetProfileAvatarFromMenu(
    private val store: ChatStore,
    private val file: File,
) {
    suspend operator fun invoke() = store.setAvatar(FileUploadSource(file))
}
