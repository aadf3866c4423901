/*
 * Serializable config with two client ids; a missing field decodes as null.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class GoogleConfigDto(
    val webClientId: String? = null,
    val desktopClientId: String? = null,
)
