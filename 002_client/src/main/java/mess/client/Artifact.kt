/*
 * Serializable file record with a name, a size and a sha256 string; it has no defaults, so all
 * three are required when decoding.
 */
package mess.client

import kotlinx.serialization.Serializable

@Serializable
data class Artifact(val file: String, val size: Long, val sha256: String)
