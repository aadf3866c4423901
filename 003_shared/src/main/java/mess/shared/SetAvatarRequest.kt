/*
 * Serializable request carrying one file id string, encoded under the key fileId.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class SetAvatarRequest(val fileId: String)
