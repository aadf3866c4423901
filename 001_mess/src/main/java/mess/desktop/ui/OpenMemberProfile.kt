/*
 * Click handler that asks to open the member's user profile and does nothing when the member is
 * the current user.
 */
package mess.desktop.ui

import mess.client.ChatStore
import mess.shared.MemberDto

class OpenMemberProfile(
    private val member: MemberDto,
    private val store: ChatStore,
    private val onOpenTarget: (ProfileTarget) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        if (member.id != store.me.id) onOpenTarget(ProfileTarget.User(member.id))
    }
}
