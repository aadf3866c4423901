/*
 * Serializable payload carrying a single chat id for a forward request.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable data class ForwardRequest(val chatId: Long)
