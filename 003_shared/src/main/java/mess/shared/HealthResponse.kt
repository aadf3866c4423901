package mess.shared

import kotlinx.serialization.Serializable

/**
 * Health response.
 *
 * * **`status`** — aggregate [HealthStatus].
 * * **`version`** — server version label.
 * * **`checks`** — per-check readiness map.
 */
@Serializable
public data class HealthResponse(
    val status: HealthStatus,
    val version: String,
    val checks: Map<String, Boolean>,
)
