/*
 * Serializable payload that lists the ids of the users to add as members.
 */
package mess.shared

import kotlinx.serialization.Serializable

@Serializable
data class AddMembersRequest(val userIds: List<Long>)
