package mess.desktop.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.MessApi
import mess.shared.FileDto

/** Launches a download of a file in [scope], tracking its state in [downloads]. */
internal class FileDownloadHandler(
    private val scope: CoroutineScope,
    private val api: MessApi,
    private val downloads: SnapshotStateMap<String, DownloadState>,
) : (FileDto, Boolean) -> Unit {

    override fun invoke(file: FileDto, open: Boolean) {
        // Returns at once; the download runs in scope, is cancelled with it, and receives open
        // unchanged.
        scope.launch { download(api, file, downloads, open) }
    }
}
