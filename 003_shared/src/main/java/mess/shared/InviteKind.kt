package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `kind` on the wire is one of `registration|contact`.
 */
@Serializable
public enum class InviteKind {
    /**
     * Decoders reject any `kind` string other than these two serial names.
     */
    @SerialName("registration") REGISTRATION,
    @SerialName("contact") CONTACT,
}
