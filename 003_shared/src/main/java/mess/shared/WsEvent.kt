package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Events received over the WebSocket. Each subtype is serialized polymorphically
 * under its [SerialName].
 */
@Serializable
sealed interface WsEvent {
    /**
     * Each SerialName is the wire type tag, so renaming one breaks decoding of that event.
     */
    @Serializable
    @SerialName("chat.updated")
    data class ChatUpdated(val chatId: Long, val lastSeq: Long) : WsEvent

    @Serializable
    @SerialName("chat.read")
    data class ChatRead(
        val chatId: Long,
        val userId: Long,
        val seq: Long,
    ) : WsEvent

    @Serializable
    @SerialName("chat.removed")
    data class ChatRemoved(val chatId: Long) : WsEvent

    /**
     * A payload without userId decodes with userId 0.
     */
    @Serializable
    @SerialName("typing")
    data class Typing(
        val chatId: Long,
        val userId: Long = 0,
    ) : WsEvent

    /**
     * An absent lastSeenAt decodes as null.
     */
    @Serializable
    @SerialName("presence")
    data class Presence(
        val userId: Long,
        val online: Boolean,
        val lastSeenAt: Long? = null,
    ) : WsEvent

    /** The user's chat list changed (a chat was added, renamed or its members changed). */
    @Serializable
    @SerialName("chats.changed")
    data object ChatsChanged : WsEvent
}
