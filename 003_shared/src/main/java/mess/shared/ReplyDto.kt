/*
 * Carries a serializable message record with sender, text, a deletion flag and an optional file.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from decoded input; senderId can be null.
 */
@Serializable
data class ReplyDto(
    val id: Long,
    val seq: Long,
    val senderId: Long?,
    val senderName: String,
    val text: String,
    val deleted: Boolean = false,
    val attachment: FileDto? = null,
)
