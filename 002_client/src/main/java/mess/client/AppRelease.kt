/*
 * Serializable release record in which every field has a default, so input that lacks any key
 * still decodes.
 */
package mess.client

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val versionCode: Int = 0,
    val versionName: String = "",
    val date: String = "",
    val notes: String = "",
    val android: Artifact? = null,
    val windows: Artifact? = null,
)
