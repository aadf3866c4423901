/*
 * Builds the profile screen as a lazy list: the store's profile feeds editable name and bio
 * drafts, busy and error flags are shared by the profile items and the logout row, and the Google
 * config loads in the background.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import mess.client.ChatStore
import mess.shared.GoogleConfigDto
import mess.ui.ActionItem
import mess.ui.LocalTg
import mess.ui.TgIcons

@Composable
fun MyProfile(store: ChatStore, onLogout: () -> Unit) {
    val meState = store.profile.collectAsState()
    val me by meState
    val scope = rememberCoroutineScope()
    // Keyed on me, so the name and bio drafts reset whenever the store publishes a new profile,
    // discarding unsaved edits.
    val name = remember(me) { mutableStateOf(me.displayName) }
    val bio = remember(me) { mutableStateOf(me.bio) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tg = LocalTg.current
    // Starts from a default GoogleConfigDto; a failed fetch is swallowed and the default stays.
    val google = produceState(GoogleConfigDto()) { runCatching { store.googleConfig() }.onSuccess { value = it } }

    LazyColumn(Modifier.fillMaxSize()) {
        myProfileItems(scope, store, google, meState, busy, error, tg, name, bio)
        item {
            ActionItem(TgIcons.Logout, "Выйти", Color(0xFFE53935), onClick = { signOutAction(busy, onLogout, scope, error) })
        }
    }
}
