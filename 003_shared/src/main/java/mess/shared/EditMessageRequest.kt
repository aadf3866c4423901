/*
 * Serializable request body carrying the replacement text for a message edit.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable data class EditMessageRequest(val text: String)
