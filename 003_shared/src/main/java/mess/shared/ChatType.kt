package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of chat: a one-to-one chat, a group, or the user's own saved-messages chat.
 */
@Serializable
enum class ChatType {
    @SerialName("direct") DIRECT,
    @SerialName("group")  GROUP,
    @SerialName("saved")  SAVED,
}
