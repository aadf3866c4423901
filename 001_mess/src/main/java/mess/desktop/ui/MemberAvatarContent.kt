/*
 * Composable that draws a member's avatar at 46 dp by passing the member's display name, id and
 * thumbnail id, along with the store, to UserAvatar.
 */
package mess.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import mess.client.ChatStore
import mess.shared.MemberDto

class MemberAvatarContent(
    private val member: MemberDto,
    private val store: ChatStore,
) {
    @Composable
    operator fun invoke() {
        UserAvatar(
            member.displayName,
            member.id,
            member.avatarThumbId,
            store,
            46.dp,
        )
    }
}
