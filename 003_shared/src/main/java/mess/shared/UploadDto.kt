/*
 * Serializable upload record pairing a string id with two Long values, received and size.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class UploadDto(val id: String, val received: Long, val size: Long)
