/*
 * Serializable record describing a stored file and its upload status; expiresAt is nullable, and
 * properties with defaults may be absent from decoded input.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class FileDto(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String,
    val status: FileStatus,
    val createdAt: Long,
    val expiresAt: Long?,
    val ownerId: Long = 0,
    // Метаданные медиа: id файла-превью, ширина/высота, длительность.
    val thumbnailId: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
)
