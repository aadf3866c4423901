/*
 * Member roles, each serialized under its lowercase SerialName instead of the constant name.
 */
package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MemberRole {
    @SerialName("owner")  OWNER,
    @SerialName("admin")  ADMIN,
    @SerialName("member") MEMBER,
}
