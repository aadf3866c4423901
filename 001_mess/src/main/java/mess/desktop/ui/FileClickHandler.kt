/*
 * Handles a click on a file attachment. When the downloads map holds a finished download for the
 * file's id, it opens that local file with the desktop's default application. Any other state,
 * including no entry, launches a download in the coroutine scope with true as the final flag.
 */
package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.awt.Desktop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.MessApi
import mess.shared.FileDto

internal class FileClickHandler(private val downloads: SnapshotStateMap<String, DownloadState>, private val itemScope: LazyItemScope, private val coroutineScope: CoroutineScope, private val api: MessApi) : (FileDto) -> Unit {
    override fun invoke(file: FileDto) {
        val state = downloads[file.id]
        if (state is DownloadState.Done) {
            // runCatching absorbs any failure of the open call, for example when Desktop is
            // unsupported on the platform, so a click never throws.
            itemScope.run { runCatching { Desktop.getDesktop().open(state.file) } }
        } else {
            coroutineScope.launch { download(api, file, downloads, true) }
        }
    }

}
