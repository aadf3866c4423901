package mess.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Coarse aggregate health status.
 *
 * * [OK] — serialized as `ok`.
 * * [DEGRADED] — serialized as `degraded`.
 */
@Serializable
public enum class HealthStatus {
    /**
     * Renaming this constant leaves the JSON value `ok` unchanged; editing it changes the wire.
     */
    @SerialName("ok") OK,
    @SerialName("degraded") DEGRADED,
}
