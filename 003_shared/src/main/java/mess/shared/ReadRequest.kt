/*
 * Kotlinx-serializable payload wrapping one Long, seq, for read requests.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class ReadRequest(val seq: Long)
