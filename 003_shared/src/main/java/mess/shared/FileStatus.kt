/*
 * Lifecycle state of a file; each constant serializes as its lowercase SerialName.
 */
package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FileStatus {
    @SerialName("uploading")
    UPLOADING,

    @SerialName("ready")
    READY,

    @SerialName("expired")
    EXPIRED,
}
