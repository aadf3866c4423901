/*
 * Keeps Compose-observable paging state for one shared-media kind in one chat. Each loadMore call
 * fetches a page using the last loaded item's seq as the cursor (null at first), then appends it;
 * loading and hasMore block overlapping or finished calls.
 */
package mess.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import mess.client.MessApi
import mess.client.describe
import mess.shared.MessageDto
import mess.shared.SharedKind

/** Data holder for a single shared-media tab; loads pages of messages of one [SharedKind]. */
class SharedTab(
    private val api: MessApi,
    private val chatId: Long,
    val kind: SharedKind,
) {
    var items by mutableStateOf<List<MessageDto>>(emptyList())
        private set
    var hasMore by mutableStateOf(true)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    suspend fun loadMore() {
        if (loading || !hasMore) return
        loading = true; error = null
        try {
            val page = api.shared(chatId, kind, items.lastOrNull()?.seq)
            items = items + page.messages
            // An empty page ends paging even when the server reports more, so an unchanged cursor
            // cannot be requested endlessly.
            hasMore = page.hasMore && page.messages.isNotEmpty()
        } catch (e: Exception) {
            // Items and hasMore stay unchanged, so a later call retries the same cursor.
            error = describe(e)
        } finally { loading = false }
    }
}
