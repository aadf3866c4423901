package mess.shared

import kotlinx.serialization.Serializable

/**
 * Per-user chat settings; a null field is left unchanged. muteHours 0 unmutes.
 */
@Serializable
data class ChatSettingsRequest(
    val pinned: Boolean? = null,
    val archived: Boolean? = null,
    val muteHours: Int? = null,
)
