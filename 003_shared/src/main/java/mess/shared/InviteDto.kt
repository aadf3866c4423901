package mess.shared

import kotlinx.serialization.Serializable

/**
 * Wire-shape of an invite (`code`, `kind`, `expiresAt`, `maxUses`).
 */
@Serializable
public data class InviteDto(
    val code: String,
    val kind: InviteKind,
    val expiresAt: Long,
    val maxUses: Int,
)
