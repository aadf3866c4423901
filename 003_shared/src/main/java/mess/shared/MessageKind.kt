package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `text` is a normal chat line; `system` is a system event. */
@Serializable
enum class MessageKind {
    /**
     * The SerialName strings, not the constant names, are what get encoded and decoded.
     */
    @SerialName("text")   TEXT,
    @SerialName("system") SYSTEM,
}
