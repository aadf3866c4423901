/*
 * Three serializable kinds, written and read as their lowercase SerialName strings rather than the
 * constant names.
 */
package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SharedKind {
    @SerialName("media") MEDIA,
    @SerialName("files") FILES,
    @SerialName("links") LINKS
}
