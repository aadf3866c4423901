/*
 * Serializable record of a link's expiry, password flag, download limit and download count; url
 * defaults to null when absent.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class LinkDto(
    val id: Long,
    val url: String? = null,
    val expiresAt: Long,
    val hasPassword: Boolean,
    val maxDownloads: Int?,
    val downloads: Int,
)
