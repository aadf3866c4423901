package mess.shared

import kotlinx.serialization.Serializable

/**
 * Optional settings passed when creating a link; every field may be left null.
 *
 * - [ttlHours] lifetime of the link in hours.
 * - [password] password for the link.
 * - [maxDownloads] maximum number of downloads.
 */
@Serializable
data class CreateLinkRequest(
    val ttlHours: Int? = null,
    val password: String? = null,
    val maxDownloads: Int? = null,
)
