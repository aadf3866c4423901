/*
 * Serializable error body pairing an error string with a message string.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable data class ErrorResponse(val error: String, val message: String)
