/*
 * Serializable request body that carries only a chat title string.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class UpdateChatRequest(val title: String)
