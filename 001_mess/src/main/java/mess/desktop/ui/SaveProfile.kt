/*
 * Sends the edited name and bio to the store's profile update, with surrounding whitespace trimmed
 * from both.
 */
package mess.desktop.ui

import androidx.compose.runtime.MutableState
import mess.client.ChatStore

internal suspend fun saveProfile(
    store: ChatStore,
    name: MutableState<String>,
    bio: MutableState<String>,
) = store.updateProfile(name.value.trim(), bio.value.trim())
