/*
 * An attachment download is either running with a progress value, finished with a local file, or
 * failed with a reason.
 */
package mess.desktop.ui

import java.io.File

/** State of an attachment download. */
sealed interface DownloadState {
    data class Running(val progress: Float) : DownloadState
    data class Done(val file: File) : DownloadState
    data class Failed(val reason: String) : DownloadState
}
