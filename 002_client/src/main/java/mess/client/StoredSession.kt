package mess.client

import kotlinx.serialization.Serializable
import mess.shared.UserDto

/** Persisted login session. */
@Serializable
data class StoredSession(
    val serverUrl: String,
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
)
