/*
 * Serializable request body whose days field may be an integer or null.
 */
package mess.shared

import kotlinx.serialization.Serializable

/**
 * With no default value, default kotlinx decoding still requires the days key, even when its value
 * is null.
 */
@Serializable data class ExtendFileRequest(val days: Int?)
