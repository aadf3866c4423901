/*
 * Serializable payload that carries the code for accepting a contact request.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class AcceptContactRequest(val code: String)
