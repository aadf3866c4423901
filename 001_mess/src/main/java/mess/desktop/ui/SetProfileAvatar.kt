/*
 * Passes file to store.setAvatar as a FileUploadSource when invoked from a coroutine.
 */
package mess.desktop.ui

import java.io.File

import mess.client.ChatStore
import mess.desktop.FileUploadSource

internal class SetProfileAvatar(
    private val store: ChatStore,
    private val file: File,
) {
    suspend operator fun invoke() = store.setAvatar(FileUploadSource(file))
}
