/*
 * Shows a profile in a fixed-size modal dialog: a header whose title depends on the kind of
 * ProfileTarget, then a body delegated to MyProfile, UserProfile or GroupProfile. The same
 * onDismiss callback serves both the dialog's own dismiss request and the header's close button.
 * The api, initialTab and navigation callbacks are only forwarded to the body that takes them.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import mess.client.ChatStore
import mess.client.MessApi
import mess.ui.LocalTg
import mess.ui.ProfileTab

/** Dialog frame for a profile target. */
@Composable
fun ProfileDialog(
    api: MessApi,
    store: ChatStore,
    target: ProfileTarget,
    onDismiss: () -> Unit,
    onOpenTarget: (ProfileTarget) -> Unit = {},
    onOpenChat: (Long) -> Unit,
    initialTab: ProfileTab? = null,
    onLogout: () -> Unit = {},
) {
    val tg = LocalTg.current
    // The dialog stays composed until the caller reacts to onDismiss by removing it, so closing
    // depends entirely on the caller's state.
    Dialog(onDismissRequest = onDismiss) {
        // The size is fixed rather than wrapping content, so every profile body gets the same 440
        // by 640 dp frame.
        Surface(
            modifier = Modifier.width(440.dp).height(640.dp),
            shape = RoundedCornerShape(12.dp),
            color = tg.panel,
        ) {
            Column {
                // Header: title and close button
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 6.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title all remaining row width, which pushes the close
                    // button to the right end.
                    Text(
                        text = when (target) {
                            // This when is used as a value and has no else, so it must cover every
                            // target kind; a new ProfileTarget variant needs a branch here and in
                            // the body below.
                            ProfileTarget.Me -> "Мой профиль"
                            is ProfileTarget.User -> "Информация"
                            is ProfileTarget.Group -> "Информация о группе"
                        },
                        modifier = Modifier.weight(1f),
                        color = tg.panelText,
                        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                    )
                    IconButton(onClick = onDismiss) {
                        Text("✕", color = tg.panelText)
                    }
                }
                // Only the group body is handed onOpenTarget and onDismiss, and the own-profile
                // body gets neither api nor initialTab.
                when (target) {
                    // The own profile gets only the store and the sign-out.
                    ProfileTarget.Me -> MyProfile(store, onLogout)
                    is ProfileTarget.User -> UserProfile(api, store, target.userId, onOpenChat, initialTab)
                    is ProfileTarget.Group -> GroupProfile(api, store, target.chatId, onOpenTarget, onDismiss, initialTab)
                }
            }
        }
    }
}
