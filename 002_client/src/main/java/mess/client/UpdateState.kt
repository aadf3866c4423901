/*
 * Models a client update's stage as a closed set of states; every state except None carries the
 * release it concerns.
 */
package mess.client

import java.io.File

/** Where a client update stands. */
sealed interface UpdateState {
    data object None : UpdateState
    data class Available(val release: AppRelease) : UpdateState
    data class Downloading(val release: AppRelease, val progress: Float) : UpdateState
    data class Ready(val release: AppRelease, val file: File) : UpdateState
    data class Failed(val release: AppRelease, val reason: String) : UpdateState
}
