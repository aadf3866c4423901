/*
 * Adapts the shared download routine to a (file, open) callback. Each call launches one coroutine
 * in the given scope, forwarding the caller's open flag and the shared downloads map.
 */
package mess.desktop.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.MessApi
import mess.shared.FileDto

private class FileOpenHandler(private val coroutineScope: CoroutineScope, private val api: MessApi, private val downloads: SnapshotStateMap<String, DownloadState>) : (FileDto, Boolean) -> Unit {
    override fun invoke(f: FileDto, open: Boolean) {
        coroutineScope.launch { download(api, f, downloads, open) }
    }

}
