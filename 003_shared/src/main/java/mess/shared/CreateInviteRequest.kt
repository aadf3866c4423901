/*
 * Request to create an invite of a given kind.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * Omitted fields default to 72 hours and one use.
 */
@Serializable
data class CreateInviteRequest(
    val kind: InviteKind,
    val ttlHours: Int = 72,
    val maxUses: Int = 1,
)
